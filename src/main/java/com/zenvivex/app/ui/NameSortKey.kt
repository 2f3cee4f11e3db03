/*
 * Sort key that orders playlist items by their raw name string.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

internal object NameSortKey : (PlaylistItem) -> String {

    override fun invoke(item: PlaylistItem): String =
        item.name
}
