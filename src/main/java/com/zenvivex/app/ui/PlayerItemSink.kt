/*
 * Wraps PortalViewModel so it can be passed wherever a (PlaylistItem) -> Unit is expected,
 * forwarding every item to play.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

/**
 * Adapts viewModel.play to a plain (PlaylistItem) -> Unit callback.
 */
internal class PlayerItemSink(
    private val viewModel: PortalViewModel
) : (PlaylistItem) -> Unit {

    override fun invoke(next: PlaylistItem) {
        viewModel.play(next)
    }
}
