/*
 * Shared launch and wait helpers for the UI tests. launchApp clears the static opening guard,
 * writes the MAC the app reads at start, then launches MainActivity the way Android does.
 * waitForText polls the semantics tree until some node shows the text, failing after the timeout.
 */
package com.zenvivex.app

import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenvivex.app.ui.FavoritePressGuard

/** A MAC that the stand-in panel links to Ana's two accounts (servers srv-1 and srv-2). */
const val ANA_MAC = "02:1A:79:00:00:01"

/** Starts the app as Android does, after giving it the MAC it keeps in its "device" preferences. */
fun launchApp(mac: String? = null): ActivityScenario<MainActivity> {
    // Cleared first so a deadline from an earlier test cannot block opening titles in this one.
    unblockOpening()
    if (mac != null) {
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("app_mac", mac).commit()
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
    // onAllNodesWithText neither throws on zero nor on several matches; any match ends the wait.
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * FavoritePressGuard is static and keeps a SystemClock deadline (set by every back from a detail or
 * the player), while Robolectric restarts SystemClock for each test: clear it between tests.
 */
fun unblockOpening() {
    FavoritePressGuard.endOkPress()
    FavoritePressGuard.blockOpenFor(-SystemClock.elapsedRealtime())
}
