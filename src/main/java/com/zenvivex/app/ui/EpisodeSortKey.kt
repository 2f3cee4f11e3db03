/*
 * Sort key giving the episode number that episodeNumber reads from an item's name.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

internal object EpisodeSortKey : (PlaylistItem) -> Int {

    override fun invoke(item: PlaylistItem): Int =
        episodeNumber(item.name)
}
