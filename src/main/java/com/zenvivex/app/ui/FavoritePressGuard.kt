/*
 * Tracks a single OK-button press in shared volatile state. beginOkPress marks the key held,
 * consumeLongPressOnce allows one long-press action per hold, and endOkPress releases it.
 * isOpenBlocked stays true while the key is held and until a timed window expires.
 */
package com.zenvivex.app.ui

import android.os.SystemClock

/** Evita que el OK corto después de mantener/favoritar también abra la serie o película. */
object FavoritePressGuard {
    @Volatile
    private var blockedUntilMs = 0L
    @Volatile
    private var okHeld = false
    @Volatile
    private var longPressConsumed = false

    fun blockOpenFor(milliseconds: Long = 350L) {
        blockedUntilMs = SystemClock.elapsedRealtime() + milliseconds
    }

    fun isOpenBlocked(): Boolean = okHeld || SystemClock.elapsedRealtime() < blockedUntilMs

    fun beginOkPress(): Boolean {
        if (okHeld) return false
        okHeld = true
        longPressConsumed = false
        return true
    }

    /** Un único favorito por pulsación larga. */
    fun consumeLongPressOnce(): Boolean {
        if (!okHeld || longPressConsumed) return false
        longPressConsumed = true
        blockOpenFor(900L)
        return true
    }

    fun endOkPress(): Boolean {
        val consumed = longPressConsumed
        okHeld = false
        longPressConsumed = false
        // Re-arms the 900 ms block at release, so the window counts from key-up rather than from
        // the long press.
        if (consumed) blockOpenFor(900L)
        return consumed
    }
}
