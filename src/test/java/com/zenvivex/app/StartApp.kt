/*
 * Not an assertion test but a runner. It launches MainActivity with no MAC written, waits for the
 * login form, prints the unmerged semantics tree and saves the decor view as a PNG. NATIVE
 * graphics mode lets view.draw put real pixels into the bitmap.
 */
package com.zenvivex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: runs MainActivity under Robolectric against the stand-ins, lets it settle on
 * its first screen and writes what it shows: the text (semantics tree) to the console and the
 * window to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Reset is called inside the test because this class has no @Before.
        Stubs.reset()
        val scenario = launchApp()
        // Default panel data allows MAC and credentials; this MAC is unknown, so the login form shows.
        compose.waitForText("Entrar")
        // Waiting for idle makes the tree and the picture show the settled screen.
        compose.waitForIdle()
        // Int.MAX_VALUE as maxDepth prints the whole tree, with nothing cut.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val png = File("target/screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // ARGB_8888 sized to the decor view holds the full window; the 100 quality has no
            // effect on lossless PNG.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // A relative path, so the file lands under the working directory's target folder.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to ${png.absolutePath}")
    }
}
