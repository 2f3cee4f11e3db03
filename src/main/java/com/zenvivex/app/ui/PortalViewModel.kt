/*
 * Holds the portal screen's state as one Compose state object that every action replaces with a
 * modified copy. Building it fetches the panel config right away; a successful config sets the
 * network DNS and subtitle key and, in MAC login modes, registers the device MAC. Every login
 * entry point goes through authenticate. On success it saves the server id, shows any cached
 * catalog from disk, then loads the server list and the playlist in separate coroutines, writing
 * the fresh list back to the cache. It also syncs the parental PIN, switches list format, resets
 * the app MAC, repairs and closes the app, and self-updates by downloading an APK, matching its
 * signers against the installed app and handing it to the system installer.
 */
package com.zenvivex.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvivex.app.BuildConfig
import com.zenvivex.app.data.AuthRequest
import com.zenvivex.app.data.DeviceIdProvider
import com.zenvivex.app.data.ListFormat
import com.zenvivex.app.data.LoginMode
import com.zenvivex.app.data.M3uParser
import com.zenvivex.app.data.PanelApi
import com.zenvivex.app.data.ParentPinRequest
import com.zenvivex.app.data.PlaylistItem
import com.zenvivex.app.data.ServerOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The context is passed to DeviceIdProvider, but only its application context is kept in a field
 * here, for preferences, files, toasts and starting activities.
 */
class PortalViewModel(context: Context) : ViewModel() {
  private val api = PanelApi(BuildConfig.PANEL_BASE_URL)
  private val parser = M3uParser()
  private val deviceIdProvider = DeviceIdProvider(context)
  private val appContext = context.applicationContext
  /**
   * A lenient parser that ignores unknown keys lets older or richer cache files still decode; any
   * decode failure in readCatalogCache becomes an empty list.
   */
  private val cacheJson = Json { ignoreUnknownKeys = true; isLenient = true }
  /**
   * The starting state takes the device MAC and the saved list format and parental PIN, so these
   * show before any network call returns.
   */
  private val _state = mutableStateOf(
    PortalState(
      mac = deviceIdProvider.appMac(),
      listFormat = AppPreferences.listFormat(appContext),
      parentPin = AppPreferences.parentalPin(appContext)
    )
  )
  val state: State<PortalState> = _state

  /**
   * The config request starts as soon as the ViewModel is built, so isLoading and error change
   * without any UI call.
   */
  init {
    refreshConfig()
  }

  fun refreshConfig() {
    viewModelScope.launch {
      runCatching { api.config() }
        .onSuccess { config ->
          Log.d("IPTVPortal", "Config carregada de ${BuildConfig.PANEL_BASE_URL}: loginMode=${config.loginMode}")
          // The DNS and subtitle key are applied before the state is published, so calls triggered
          // by the new state already use them.
          api.setNetworkDns(config.networkDns)
          OpenSubtitlesClient.setApiKey(config.openSubtitlesApiKey)
          _state.value = _state.value.copy(config = config, isLoading = false, error = null)
          // MAC registration runs only in MAC or BOTH mode, in its own coroutine; its failure is
          // only logged and does not set error.
          if (config.loginMode == LoginMode.MAC || config.loginMode == LoginMode.BOTH) {
            Log.d("IPTVPortal", "Login via MAC ativo. Registrando MAC ${_state.value.mac}")
            registerCurrentMac()
          }
        }
        .onFailure {
          Log.e("IPTVPortal", "Falha ao carregar config", it)
          // On failure the previous config stays in state; only the loading flag and the
          // user-facing message change.
          _state.value = _state.value.copy(isLoading = false, error = "Falha na conexão ou sem internet.")
        }
    }
  }

  fun loginWithMac(onSuccess: () -> Unit) {
    authenticate(AuthRequest(mac = _state.value.mac), onSuccess)
  }

  /**
   * Passing showError = false leaves error null on failure, so the caller's onFailure decides what
   * to show.
   */
  fun loginWithMacSilently(onSuccess: () -> Unit, onFailure: () -> Unit) {
    authenticate(AuthRequest(mac = _state.value.mac), onSuccess, false, onFailure)
  }

  fun loginWithCredentials(username: String, password: String, onSuccess: () -> Unit) {
    authenticate(AuthRequest(mac = _state.value.mac, username = username, password = password), onSuccess)
  }

  fun selectServer(server: ServerOption, onSuccess: () -> Unit = {}) {
    authenticate(AuthRequest(mac = _state.value.mac, serverId = server.serverId), onSuccess)
  }

  fun refreshServers() {
    viewModelScope.launch {
      // Failures are ignored and the previous server list stays.
      runCatching { api.servers(_state.value.mac) }
        .onSuccess { _state.value = _state.value.copy(servers = it) }
    }
  }

  fun refreshParentalPin() {
    viewModelScope.launch {
      runCatching { api.parentPin(_state.value.mac, _state.value.serverId) }
        .onSuccess {
          // A blank PIN from the panel is replaced by the fixed default before it is saved and
          // shown.
          val value = it.parentPin.ifBlank { "0000" }
          AppPreferences.setParentalPin(appContext, value)
          _state.value = _state.value.copy(parentPin = value)
        }
    }
  }

  fun reloadContent() {
    // Nothing can reload until authenticate has stored a playlist URL.
    val playlistUrl = _state.value.playlistUrl
    if (playlistUrl.isBlank()) return
    _state.value = _state.value.copy(isCatalogLoading = true, catalogError = null)
    viewModelScope.launch {
      // A failed config refresh is ignored; the playlist reload below still runs in either case.
      runCatching { api.config() }
        .onSuccess { config ->
          api.setNetworkDns(config.networkDns)
          OpenSubtitlesClient.setApiKey(config.openSubtitlesApiKey)
          _state.value = _state.value.copy(config = config)
        }
      loadPlaylist(playlistUrl, forceRefresh = true)
    }
  }

  fun updateListFormat(format: ListFormat) {
    // The format goes into state before reloadContent because both the playlist request and the
    // cache file name read listFormat from state.
    AppPreferences.setListFormat(appContext, format)
    _state.value = _state.value.copy(listFormat = format)
    reloadContent()
  }

  fun updateParentalPin(pin: String) {
    // The PIN is saved locally first, so it applies even if the panel call fails; a non-blank
    // value echoed by the panel then overrides it.
    val safePin = pin.ifBlank { "0000" }
    AppPreferences.setParentalPin(appContext, safePin)
    _state.value = _state.value.copy(parentPin = safePin)
    viewModelScope.launch {
      runCatching {
        api.updateParentPin(
          ParentPinRequest(
            mac = _state.value.mac,
            serverId = _state.value.serverId,
            parentPin = safePin
          )
        )
      }.onSuccess {
        // If the panel answers with a blank PIN, the locally chosen PIN is kept.
        val synced = it.parentPin.ifBlank { safePin }
        AppPreferences.setParentalPin(appContext, synced)
        _state.value = _state.value.copy(parentPin = synced)
        Toast.makeText(appContext, "Senha parental sincronizada com o painel.", Toast.LENGTH_SHORT).show()
      }.onFailure {
        Toast.makeText(appContext, "Senha salva no app, mas não sincronizou com o painel.", Toast.LENGTH_SHORT).show()
      }
    }
  }

  fun clearHistory() {
    AppPreferences.clearHistory(appContext)
  }

  fun repairApp() {
    // Raising userDataVersion tells observers to re-read user data, which the repair may have
    // cleared.
    AppPreferences.repairApp(appContext)
    _state.value = _state.value.copy(
      items = emptyList(),
      selectedItem = null,
      playerItem = null,
      seriesEpisodes = emptyList(),
      userDataVersion = _state.value.userDataVersion + 1
    )
    Toast.makeText(appContext, "Reparo concluído. Fechando aplicativo.", Toast.LENGTH_SHORT).show()
    viewModelScope.launch {
      // The short delay gives the toast time to appear before the process ends.
      delay(900)
      closeApplication()
    }
  }

  fun updateAppFromPanel() {
    viewModelScope.launch {
      Toast.makeText(appContext, "Verificando atualização...", Toast.LENGTH_SHORT).show()
      // All steps run inside runCatching, so any error, including the messages raised below,
      // becomes the toast text; for example, a blank appUpdateUrl shows the "no update available"
      // message.
      runCatching {
        val config = api.config()
        api.setNetworkDns(config.networkDns)
        OpenSubtitlesClient.setApiKey(config.openSubtitlesApiKey)
        _state.value = _state.value.copy(config = config)

        val updateUrl = resolvePanelUrl(config.appUpdateUrl)
        if (updateUrl.isBlank()) {
          error("Nenhuma atualização disponível no painel.")
        }
        // From Android O the permission to install unknown apps is granted per app; without it the
        // settings screen opens and this attempt stops, so the user must start the update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appContext.packageManager.canRequestPackageInstalls()) {
          val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          appContext.startActivity(intent)
          error("Autorize a instalação por esta fonte e tente atualizar novamente.")
        }
        downloadUpdateApk(updateUrl)
      }.onSuccess { file ->
        installDownloadedApk(file)
      }.onFailure {
        Toast.makeText(appContext, it.message ?: "Falha ao buscar atualização.", Toast.LENGTH_LONG).show()
      }
    }
  }

  fun resetAppMac() {
    val mac = deviceIdProvider.resetAppMac()
    // Every field tied to the old identity's session is cleared, so the user must authenticate
    // again with the new MAC.
    _state.value = _state.value.copy(
      mac = mac,
      customerName = "",
      expiresAt = "Sem vencimento",
      playlistUrl = "",
      serverId = "",
      dnsName = "",
      servers = emptyList(),
      items = emptyList(),
      selectedItem = null,
      playerItem = null,
      seriesEpisodes = emptyList()
    )
    // The new MAC is registered only when the state allows MAC use.
    if (_state.value.canUseMac) registerCurrentMac()
    Toast.makeText(appContext, "MAC do aplicativo redefinido.", Toast.LENGTH_SHORT).show()
  }

  fun select(item: PlaylistItem) { _state.value = _state.value.copy(selectedItem = item) }
  fun play(item: PlaylistItem) { _state.value = _state.value.copy(playerItem = item) }
  fun setSeriesEpisodes(episodes: List<PlaylistItem>) { _state.value = _state.value.copy(seriesEpisodes = episodes) }

  fun refreshUserData() {
    // Only a counter changes here; observers use the new value to reload their own data.
    _state.value = _state.value.copy(userDataVersion = _state.value.userDataVersion + 1)
  }

  private fun authenticate(
    request: AuthRequest,
    onSuccess: () -> Unit,
    showError: Boolean = true,
    onFailure: () -> Unit = {}
  ) {
    viewModelScope.launch {
      _state.value = _state.value.copy(isLoading = true, error = null)
      runCatching {
        // A bare MAC login (no username, password or server id) first registers the MAC; because
        // this sits inside runCatching, a failed registration fails the login.
        if (_state.value.canUseMac && request.username.isNullOrBlank() && request.password.isNullOrBlank() && request.serverId.isNullOrBlank()) {
          api.registerMac(request.mac)
        }
        val authenticated = api.authenticate(request)
        // An inactive account raises IllegalStateException with the panel's message, which
        // loginErrorMessage then shows as it is.
        if (!authenticated.active) {
          error(authenticated.message.ifBlank { "Cliente inativo no painel." })
        }
        authenticated
      }.onSuccess { auth ->
        AppPreferences.setCurrentServerId(appContext, auth.serverId)
        // The cache is read before the state update so that the catalog shows at once; the catalog
        // spinner is on only when the cache is empty.
        val cached = readCatalogCache(auth.playlistUrl)
        _state.value = _state.value.copy(
          isLoading = false,
          isCatalogLoading = cached.isEmpty(),
          error = null,
          catalogError = null,
          customerName = auth.customerName,
          expiresAt = auth.expiresAt,
          playlistUrl = auth.playlistUrl,
          serverId = auth.serverId,
          dnsName = auth.dnsName,
          parentPin = auth.parentPin,
          items = cached
        )
        // The caller's callback runs before the servers and playlist load, and those loads
        // complete later in their own coroutines.
        onSuccess()
        refreshServers()
        loadPlaylist(auth.playlistUrl, forceRefresh = false)
      }.onFailure {
        _state.value = _state.value.copy(isLoading = false, error = if (showError) loginErrorMessage(it, request) else null)
        onFailure()
      }
    }
  }

  private fun loadPlaylist(playlistUrl: String, forceRefresh: Boolean = false) {
    viewModelScope.launch {
      runCatching {
        // The list format is read when the request starts, so a format change during the load does
        // not affect this request.
        api.playlistItems(playlistUrl, parser, _state.value.listFormat)
      }.onSuccess { parsed ->
        writeCatalogCache(playlistUrl, parsed)
        _state.value = _state.value.copy(
          isCatalogLoading = false,
          items = parsed,
          catalogError = if (parsed.isEmpty()) "Nenhum canal encontrado na lista." else null
        )
      }.onFailure {
        // On a network or parse failure, the cached list is shown instead; an error appears only
        // when there is no cache either.
        val cached = readCatalogCache(playlistUrl)
        _state.value = _state.value.copy(
          isCatalogLoading = false,
          items = cached,
          catalogError = if (cached.isEmpty()) "Autenticado, mas a lista M3U não abriu. ${it.message}" else null
        )
      }
    }
  }


  private fun loginErrorMessage(error: Throwable, request: AuthRequest): String {
    return when {
      // Order matters: a 401 counts as wrong credentials only when a username was sent, and a 401
      // on a MAC-only login falls to the generic connection message.
      !request.username.isNullOrBlank() && error is PanelApi.ApiException && error.code == HttpURLConnection.HTTP_UNAUTHORIZED ->
        "Usuário e senha incorretos."
      // Messages raised with error(), such as the inactive-account text, reach the user as they
      // are.
      error is IllegalStateException && !error.message.isNullOrBlank() -> error.message ?: "Falha em Conectar ao servidor."
      error is IOException || error is PanelApi.ApiException -> "Falha em Conectar ao servidor."
      else -> error.message ?: "Falha em Conectar ao servidor."
    }
  }

  private fun catalogCacheFile(playlistUrl: String): File {
    val dir = File(appContext.filesDir, "catalog_cache").also { it.mkdirs() }
    // The key is the hash of "url|FORMAT" read as an unsigned hex string, so a hash of -1 gives
    // "ffffffff.json"; each list format gets its own file for the same URL.
    val key = (playlistUrl + "|" + _state.value.listFormat.name).hashCode().toUInt().toString(16)
    return File(dir, "$key.json")
  }

  private suspend fun readCatalogCache(playlistUrl: String): List<PlaylistItem> = withContext(Dispatchers.IO) {
    runCatching {
      val file = catalogCacheFile(playlistUrl)
      // A missing or empty file counts as no cache, and so does any read or decode error, through
      // getOrDefault.
      if (!file.exists() || file.length() <= 0L) emptyList()
      else cacheJson.decodeFromString(ListSerializer(PlaylistItem.serializer()), file.readText())
    }.getOrDefault(emptyList())
  }

  private suspend fun writeCatalogCache(playlistUrl: String, items: List<PlaylistItem>): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
      val file = catalogCacheFile(playlistUrl)
      file.writeText(cacheJson.encodeToString(ListSerializer(PlaylistItem.serializer()), items))
    }
  }

  private fun registerCurrentMac() {
    viewModelScope.launch {
      runCatching { api.registerMac(_state.value.mac) }
        .onSuccess { Log.d("IPTVPortal", "MAC registrado no painel: ${_state.value.mac}") }
        .onFailure { Log.e("IPTVPortal", "Falha ao registrar MAC ${_state.value.mac}", it) }
    }
  }

  private fun resolvePanelUrl(raw: String): String {
    val url = raw.trim()
    // A blank result tells updateAppFromPanel that no update is offered.
    if (url.isBlank()) return ""
    return if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
      url
    } else {
      // Relative paths are joined to the panel's base URL.
      "${BuildConfig.PANEL_BASE_URL.trimEnd('/')}/${url.trimStart('/')}"
    }
  }

  private suspend fun downloadUpdateApk(url: String): File = withContext(Dispatchers.IO) {
    val dir = File(appContext.cacheDir, "updates").apply { mkdirs() }
    // The fixed name means each download overwrites the previous one.
    val target = File(dir, "zenvivex-update.apk")
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 20_000
    connection.readTimeout = 60_000
    connection.instanceFollowRedirects = true
    try {
      connection.connect()
      val code = connection.responseCode
      // Any status outside 2xx stops the update before anything is written.
      if (code !in 200..299) error("Servidor não respondeu atualização. HTTP $code")
      connection.inputStream.use { input ->
        target.outputStream().use { output -> input.copyTo(output) }
      }
    } finally {
      connection.disconnect()
    }
    // The signer check runs only after the download completes; a file that fails it is deleted, so
    // it cannot be installed later.
    if (!isSignedLikeThisApp(target)) {
      target.delete()
      error("Atualização recusada: assinatura do pacote não confere com o aplicativo.")
    }
    target
  }

  @Suppress("DEPRECATION")
  private fun isSignedLikeThisApp(apk: File): Boolean {
    val pm = appContext.packageManager
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }
    // An archive the package manager cannot parse, or one with another package name, is rejected
    // before signers are compared.
    val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
    if (archive.packageName != appContext.packageName) return false
    val installed = pm.getPackageInfo(appContext.packageName, flags)
    val archiveSigners = signerSet(archive)
    val installedSigners = signerSet(installed)
    if (archiveSigners.isEmpty() || installedSigners.isEmpty()) return false
    // The update passes if any of its signers appears among the installed app's signers; an empty
    // set on either side rejects it.
    return archiveSigners.any { it in installedSigners }
  }

  @Suppress("DEPRECATION")
  private fun signerSet(info: PackageInfo): Set<String> {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.let {
        // With a single signer, the certificate history is used, which also lists earlier
        // certificates from key rotation.
        if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
      }
    } else {
      info.signatures
    }
    // Certificates are compared through their character-string encoding; a null signer array gives
    // an empty set.
    return signers?.map { it.toCharsString() }?.toSet().orEmpty()
  }

  private fun installDownloadedApk(apkFile: File) {
    // The authority, the package name plus ".fileprovider", must match a FileProvider that serves
    // this cache path, or this call throws.
    val uri = FileProvider.getUriForFile(
      appContext,
      "${appContext.packageName}.fileprovider",
      apkFile
    )
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The read grant lets the installer open the content URI that points into this app's private
      // cache.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    Toast.makeText(appContext, "Abrindo instalador da atualização.", Toast.LENGTH_SHORT).show()
    appContext.startActivity(intent)
  }

  /**
   * Called only from repairApp after its delay, so the repaired preferences are read fresh on the
   * next launch.
   */
  private fun closeApplication() {
    android.os.Process.killProcess(android.os.Process.myPid())
    Runtime.getRuntime().exit(0)
  }

}
