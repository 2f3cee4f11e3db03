/*
 * Builds an ExoPlayer that loads HTTP(S) through an OkHttp client from AppNetwork, using one of
 * three buffer profiles chosen by the two flags. Requests carry a fixed user agent and an
 * Icy-MetaData header. Track selection is forced to the highest supported bitrate.
 */
package com.zenvivex.app.ui

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.zenvivex.app.data.AppNetwork

/**
 * Reproductor IPTV:
 * - OkHttp como fuente HTTP(S).
 * - Buffer agresivo para arranque rápido; buffer live más conservador.
 */
fun buildIptvPlayer(context: Context, fastStart: Boolean = false, stableLive: Boolean = false): ExoPlayer {
    // Only fastStart without stableLive counts as fast VOD. When both flags are passed, stableLive
    // wins here and in the buffer choice below, giving the live profile with the non-fast client.
    val fastVod = fastStart && !stableLive
    val httpFactory = OkHttpDataSource.Factory(AppNetwork.okHttpClient(fastVod))
        .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
        .setDefaultRequestProperties(mapOf("Accept" to "*/*", "Icy-MetaData" to "1"))

    val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
    // The four values are min buffer, max buffer, buffer before playback starts and buffer before
    // resuming after a rebuffer, in ms. For example, fastStart alone starts after 350 ms is
    // buffered. Time thresholds take priority over byte size.
    val loadControl = when {
        stableLive -> DefaultLoadControl.Builder()
            .setBufferDurationsMs(12_000, 80_000, 2_500, 6_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .build()
        fastStart -> DefaultLoadControl.Builder()
            .setBufferDurationsMs(1_500, 18_000, 350, 1_500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .build()
        else -> DefaultLoadControl.Builder()
            .setBufferDurationsMs(8_000, 50_000, 1_000, 2_500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .build()
    }
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setLoadControl(loadControl)
        .setHandleAudioBecomingNoisy(true)
        .build().apply {
            // Evita caer a renditions pequeñas.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setForceHighestSupportedBitrate(true)
                .build()
        }
}
