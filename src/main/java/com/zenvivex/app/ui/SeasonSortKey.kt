/*
 * Sort key giving the season number that seasonNumber reads from an item's name.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

internal object SeasonSortKey : (PlaylistItem) -> Int {

    override fun invoke(item: PlaylistItem): Int =
        seasonNumber(item.name)
}
