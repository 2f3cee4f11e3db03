/*
 * Adapter that forwards a list of series episodes to the view model's setSeriesEpisodes.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

internal class SetSeriesEpisodesAction(private val viewModel: PortalViewModel) : (List<PlaylistItem>) -> Unit {
    override operator fun invoke(episodes: List<PlaylistItem>) = viewModel.setSeriesEpisodes(episodes)
}
