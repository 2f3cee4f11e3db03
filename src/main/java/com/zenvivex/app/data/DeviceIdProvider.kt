/*
 * Produces a MAC-style identifier for the app and caches it under one preferences key. appMac
 * returns the cached value, or else derives one from a SHA-256 hash and stores it. resetAppMac
 * overwrites the cache with a random value, so later appMac calls return that value instead.
 */
package com.zenvivex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Retorna um MAC estável para o app.
 *
 * Não usa MAC físico do aparelho. Gera um MAC local/randomizado
 * usando Android ID + applicationId e salva em SharedPreferences.
 */
class DeviceIdProvider(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("device", Context.MODE_PRIVATE)

    fun appMac(): String {
        val existing = prefs.getString(KEY_APP_MAC, null)
        if (existing != null) return existing

        val generated = stableDeviceMac()
        prefs.edit().putString(KEY_APP_MAC, generated).apply()
        return generated
    }

    /**
     * Takes 12 hex digits from a random UUID; after this, appMac keeps returning the new value and
     * never re-derives the hashed one.
     */
    fun resetAppMac(): String {
        val raw = UUID.randomUUID().toString().replace("-", "").take(12)
        val generated = formatMac(raw)
        prefs.edit().putString(KEY_APP_MAC, generated).apply()
        return generated
    }

    private fun stableDeviceMac(): String {
        // A blank ID or the listed constant falls back to a name-based UUID of the package name,
        // keeping the seed fixed per package.
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: UUID.nameUUIDFromBytes(appContext.packageName.toByteArray()).toString()

        val seed = "movix:${appContext.packageName}:$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        // The first 6 of the 32 digest bytes become the MAC octets.
        val bytes = digest.take(6).toMutableList()

        // Marca como endereço MAC local (unicast), evitando prefixos oficiais de OEM.
        val first = bytes[0].toInt() and 0xFF
        // Clears bit 0 and sets bit 1; for example 0x2D becomes 0x2C, then 0x2E.
        val localUnicast = (first and 0xFE) or 0x02
        bytes[0] = localUnicast.toByte()

        return bytes.joinToString(":") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) }
    }

    private fun formatMac(raw: String): String {
        // Pads short input with zeros; for example "abc" becomes "AB:C0:00:00:00:00".
        val clean = raw.filter { it.isLetterOrDigit() }.take(12).padEnd(12, '0')
        return clean.chunked(2).joinToString(":").uppercase(Locale.US)
    }

    private companion object {
        const val KEY_APP_MAC = "app_mac"
    }
}
