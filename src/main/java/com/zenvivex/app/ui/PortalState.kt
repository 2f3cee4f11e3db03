/*
 * Holds one immutable snapshot of the portal screen: panel config, device MAC, loading and error
 * flags, account details, server list, catalog items, the current selection, the player item and
 * series episodes.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.ListFormat
import com.zenvivex.app.data.LoginMode
import com.zenvivex.app.data.PanelConfig
import com.zenvivex.app.data.PlaylistItem
import com.zenvivex.app.data.ServerOption

data class PortalState(
    val config: PanelConfig = PanelConfig(),
    val mac: String = "",
    val isLoading: Boolean = true,
    val isCatalogLoading: Boolean = false,
    val error: String? = null,
    val catalogError: String? = null,
    val customerName: String = "",
    val expiresAt: String = "Sem vencimento",
    val playlistUrl: String = "",
    val serverId: String = "",
    val dnsName: String = "",
    val parentPin: String = "0000",
    val listFormat: ListFormat = ListFormat.MPEGTS,
    val servers: List<ServerOption> = emptyList(),
    val items: List<PlaylistItem> = emptyList(),
    val selectedItem: PlaylistItem? = null,
    val playerItem: PlaylistItem? = null,
    val seriesEpisodes: List<PlaylistItem> = emptyList(),
    val userDataVersion: Int = 0,
) {
    /**
     * These body properties are recomputed from config whenever a state is built or copied.
     * LoginMode.BOTH makes both flags true, and any other mode enables at most one.
     */
    val canUseMac: Boolean = config.loginMode == LoginMode.MAC || config.loginMode == LoginMode.BOTH
    val canUseCredentials: Boolean = config.loginMode == LoginMode.CREDENTIALS || config.loginMode == LoginMode.BOTH
}
