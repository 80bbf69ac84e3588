package com.brareto.directcaptain

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives the app's screens as a user would: waits for the backend's replies on the main looper. */
object Screens {
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The activity [from] started last, launched; fails unless it is of [type]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var started: Intent? = null
        waitFor("${type.simpleName} to start") { started = shadowOf(from).nextStartedActivity; started != null }
        assertTrue("started ${started!!.component}", started!!.component!!.className == type.name)
        return launch(type, started)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun shows(activity: Activity, text: String) = shownTexts(activity.window.decorView).any { it.contains(text) }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
