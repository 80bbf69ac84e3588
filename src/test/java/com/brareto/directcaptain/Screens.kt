/*
 * Test helpers that drive the app as a user would: from Splash through sign-in and car choice to
 * MainActivity. Every wait goes through waitFor, which polls the main looper until a condition
 * holds or the time runs out. Navigation uses next, which waits for the intent a screen started,
 * checks its class and launches that activity with the intent. launch records the latest
 * controller in launched.
 */
package com.brareto.directcaptain

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brareto.directcaptain.Ui.Activity.ChooseCarActivity
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Activity.SigninActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Drives the app's screens as a user would: waits for the backend's replies on the main looper. */
object Screens {
    /** With frames paused (ShadowChoreographer.setPaused) each round also runs the frame asked for, moving the clock to it. */
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        // The deadline is for the whole wait; every round sleeps 20 ms, so work done on other
        // threads has time to post its results.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val vsync = ShadowChoreographer.getNextVsyncTimeNanos()
            if (ShadowChoreographer.isPaused() && vsync > 0) {
                // Moves the shadow clock to the requested frame, by at least one nanosecond, then
                // runs what that frame posted.
                ShadowSystemClock.advanceBy(Duration.ofNanos(maxOf(1, vsync - SystemClock.uptimeNanos())))
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (done()) return
            // Once the deadline has passed, the test fails with the label of what it was waiting
            // for.
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The controller of the activity launched last, to end it as the system would. */
    var launched: ActivityController<*>? = null

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        // Every launch first sets a fixed ANDROID_ID, so screens that read the device id get a
        // known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().also { launched = it }.get()
    }

    /** The activity [from] started last, launched; fails unless it is of [type]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var started: Intent? = null
        // Polls until the screen has started something; reading the intent removes it from the
        // shadow.
        waitFor("${type.simpleName} to start") { started = shadowOf(from).nextStartedActivity; started != null }
        // The failure message shows the whole intent, so a wrong target can be seen.
        assertTrue("started $started", started!!.component?.className == type.name)
        return launch(type, started)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * performClick returns false when no click listener is set, so a view that does nothing fails
     * the test.
     */
    fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    /**
     * Walks depth first and skips any view that is not shown, together with its children. TextView
     * subclasses such as buttons and edit fields count as text.
     */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Matches a part of any shown text, not the whole text.
     */
    fun shows(activity: Activity, text: String) = shownTexts(activity.window.decorView).any { it.contains(text) }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun signInScreen(): SigninActivity {
        val splash = launch(SplashActivity::class.java)
        // Runs the main-looper tasks due within five seconds before the sign-in button is clicked.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        click(splash, R.id.butt_sigIn)
        return next(splash, SigninActivity::class.java)
    }

    fun signIn(phone: String, password: String = "123456"): ChooseCarActivity {
        // Location permissions are granted before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val signin = signInScreen()
        type(signin, R.id.txt_phone, phone)
        type(signin, R.id.txt_password, password)
        click(signin, R.id.butt_login)
        return next(signin, ChooseCarActivity::class.java)
    }

    fun carList(cars: Activity) = cars.findViewById<RecyclerView>(R.id.rv_recycle)

    fun toMain(phone: String = "0500000001"): MainActivity {
        val cars = signIn(phone)
        // Waits for rows that are both in the adapter and laid out, because getChildAt(0) needs a
        // row view.
        waitFor("cars") { carList(cars).adapter!!.itemCount > 0 && carList(cars).childCount > 0 }
        carList(cars).getChildAt(0).performClick()
        return next(cars, MainActivity::class.java)
    }
}
