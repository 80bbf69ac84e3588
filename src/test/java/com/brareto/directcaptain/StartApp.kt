/*
 * Starts the app's launcher activity exactly as the package manager resolves it, then runs five
 * seconds of main-looper work. It renders the decor view into a PNG and prints each shown text,
 * joined by " | ". Its text walk keeps the same rules as Screens.shownTexts.
 */
package com.brareto.directcaptain

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The host for README's start command: launches the manifest's launcher activity under Robolectric,
 *  draws the screen to target/screen.png and prints the texts it shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val root = activity.window.decorView
        // The bitmap takes the size of the laid-out decor view; createBitmap throws if either size
        // is zero.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // The path is relative to the working directory, and opening it fails when the target
        // directory does not exist.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launcher.simpleName} shows: " + texts(root).joinToString(" | "))
    }

    /**
     * Hidden views and their children add nothing; TextViews give their text in depth-first order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
