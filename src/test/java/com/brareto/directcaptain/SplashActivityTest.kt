/*
 * Checks where the splash screen leads once its main-looper tasks for five seconds have run.
 * Without a stored login it shows the login layout and the sign-up button, and its sign-in button
 * starts SigninActivity. With loginStatus stored it starts ChooseCarActivity by itself.
 */
package com.brareto.directcaptain

import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Ui.Activity.ChooseCarActivity
import com.brareto.directcaptain.Ui.Activity.SigninActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun launchAndFade(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the tasks posted for the next five seconds, so delayed splash work is done before
        // any checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return splash
    }

    @Test
    fun loggedOutShowsSignInAndSignUp() {
        val splash = launchAndFade()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.layout_login).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.butt_sigUp).visibility)
        splash.findViewById<View>(R.id.butt_sigIn).performClick()
        // The next started activity must be SigninActivity.
        assertEquals(SigninActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInOpensChooseCar() {
        // The login flag is stored before the activity is built, so the splash sees it from
        // creation.
        SharedPrefManager(RuntimeEnvironment.getApplication()).loginStatus = true
        val splash = launchAndFade()
        // No click happens here; the start comes from the splash itself.
        assertEquals(ChooseCarActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
