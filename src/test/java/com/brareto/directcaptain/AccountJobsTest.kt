/*
 * Robolectric tests that drive the captain app's account screens end to end against the backend
 * started by BackendRunner, which reseeds it before each test. Each test opens a screen through
 * the helpers in Screens, types and clicks, then checks three places: the started activities, the
 * stored preferences, and the backend's recorded calls and captain records. Checks that depend on
 * a server reply are wrapped in waitFor. Local validation errors are asserted right after the
 * click, before any request.
 */
package com.brareto.directcaptain

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import captainbackend.BackendRunner
import captainbackend.BackendRunner.Companion.backend
import com.brareto.directcaptain.Pereferences.LanguagePrefManager
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Screens.carList
import com.brareto.directcaptain.Screens.click
import com.brareto.directcaptain.Screens.launch
import com.brareto.directcaptain.Screens.next
import com.brareto.directcaptain.Screens.shows
import com.brareto.directcaptain.Screens.signIn
import com.brareto.directcaptain.Screens.signInScreen
import com.brareto.directcaptain.Screens.toMain
import com.brareto.directcaptain.Screens.type
import com.brareto.directcaptain.Screens.waitFor
import com.brareto.directcaptain.Ui.Activity.AcceptanceRateActivity
import com.brareto.directcaptain.Ui.Activity.IncentivesActivity
import com.brareto.directcaptain.Ui.Activity.LanguageActivity
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Activity.RechargeActivity
import com.brareto.directcaptain.Ui.Activity.RecoveryActivity
import com.brareto.directcaptain.Ui.Activity.ReservationsTypeActivity
import com.brareto.directcaptain.Ui.Activity.SettingActivity
import com.brareto.directcaptain.Ui.Activity.SigninActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.WorkHoursActivity
import com.brareto.directcaptain.Ui.Fragment.CaptainGateFragment
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.brareto.directcaptain.Ui.Fragment.ProfileFragment
import com.brareto.directcaptain.Ui.PhoneActivity
import com.brareto.directcaptain.Uitls.Validation
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(BackendRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read builds a new SharedPrefManager and sees what the app stored last.
     */
    private val prefs get() = SharedPrefManager(app)

    /**
     * The fragment now in the main container, used to tell which tab is shown.
     */
    private fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_fragment)

    @Test
    fun signUpOpensTheWebFormInTheBrowser() {
        val splash = launch(SplashActivity::class.java)
        click(splash, R.id.butt_sigUp)
        // Sign-up starts no app screen, only a VIEW intent, which Robolectric records instead of
        // opening.
        val browser = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Only the end of the URL is checked, so the host is left free.
        assertTrue(browser.dataString!!.endsWith("/captainSignupForm"))
    }

    @Test
    fun signInStoresTheCaptainAndOpensChooseCar() {
        signIn("0500000001")
        assertTrue(prefs.loginStatus)
        assertEquals(backend.captain("0500000001").token, prefs.userData.token)
        // single fails if the sign-in call was recorded zero times or more than once.
        val signInCall = backend.calls.single { it.path == "captainSignIn" }
        assertEquals("device-1", signInCall.params["uuid"])
        // The device id sent must be the same one the app kept in its preferences.
        assertEquals(prefs.deviceId, signInCall.params["device_id"])
    }

    @Test
    fun refusedSignInShowsTheServersMessage() {
        val signin = signInScreen()
        type(signin, R.id.txt_phone, "0500000001")
        click(signin, R.id.butt_login)
        // A blank password fails locally: the field's error is set and no call reaches the
        // backend.
        assertEquals(signin.getString(R.string.required), signin.findViewById<EditText>(R.id.txt_password).error)
        assertTrue(backend.calls.isEmpty())
        type(signin, R.id.txt_password, "wrong")
        click(signin, R.id.butt_login)
        // The refused reply's message must appear on screen; the check only looks for the word
        // "password".
        waitFor("the refusal") { shows(signin, "password") }
        // A refused sign-in leaves the captain logged out.
        assertFalse(prefs.loginStatus)
    }

    /** Sign-in's forgotten-password screen, which has asked a reset code for [number]. */
    private fun askResetCode(number: String): PhoneActivity {
        val signin = signInScreen()
        click(signin, R.id.butt_forgetPassword)
        val phone = next(signin, PhoneActivity::class.java)
        type(phone, R.id.txt_phone, number)
        click(phone, R.id.butt_confirm)
        return phone
    }

    @Test
    fun forgottenPasswordIsResetAndWorks() {
        val phone = askResetCode("0500000001")
        val recovery = next(phone, RecoveryActivity::class.java)
        type(recovery, R.id.txt_code, "1234")
        // "abc" has fewer than six characters, so the length check fires before any request.
        type(recovery, R.id.txt_new_password, "abc")
        click(recovery, R.id.butt_confirm)
        assertEquals(recovery.getString(R.string.password_at_least), recovery.findViewById<EditText>(R.id.txt_new_password).error)
        type(recovery, R.id.txt_new_password, "newpass1")
        // Two valid but different passwords trip the confirm check, which sets its error on the
        // confirm field.
        type(recovery, R.id.txt_new_confirm_password, "newpass2")
        click(recovery, R.id.butt_confirm)
        assertEquals(recovery.getString(R.string.not_matched), recovery.findViewById<EditText>(R.id.txt_new_confirm_password).error)
        type(recovery, R.id.txt_new_confirm_password, "newpass1")
        click(recovery, R.id.butt_confirm)
        // A successful reset returns to sign-in. The backend then holds the new password, and
        // signing in with it works.
        next(recovery, SigninActivity::class.java)
        assertEquals("newpass1", backend.captain("0500000001").password)
        signIn("0500000001", "newpass1")
        assertTrue(prefs.loginStatus)
    }

    @Test
    fun forgottenPasswordOfABlockedCaptainEndsAtSplash() {
        val phone = askResetCode("0500000003")
        // The flow ends at Splash, and nothing further is started after it.
        next(phone, SplashActivity::class.java)
        assertNull(shadowOf(phone).nextStartedActivity)
        assertFalse(prefs.loginStatus)
    }

    @Test
    fun choosingACarOpensMain() {
        val main = toMain()
        assertEquals(11, backend.captain("0500000001").car_id)
        // Main opens on the home tab.
        assertTrue(fragment(main) is HomeFragment)
    }

    @Test
    fun captainWithoutCarsSeesTheNoItemView() {
        val cars = signIn("0500000002")
        // With no cars, the list is hidden and the no-item view is shown instead.
        waitFor("the empty list") { cars.findViewById<View>(R.id.lay_no_item).visibility == View.VISIBLE }
        assertEquals(View.GONE, carList(cars).visibility)
    }

    @Test
    fun mainShellJoinsTheSocketSwitchesTabsAndLeavesOnTheSecondBack() {
        val main = toMain()
        // Waits for the backend to record a captainjoin event, then checks that its data, received
        // as a Number, equals 1.
        assertEquals(1, (backend.awaitEvent("captainjoin", 1, 10000).data as Number).toInt())
        click(main, R.id.butt_gate)
        waitFor("gate tab") { fragment(main) is CaptainGateFragment }
        click(main, R.id.butt_profile)
        waitFor("profile tab") { fragment(main) is ProfileFragment }
        // Settings is an activity, not a tab, so main stays underneath and its next tab click
        // still works.
        click(main, R.id.butt_setting)
        next(main, SettingActivity::class.java)
        click(main, R.id.butt_main)
        waitFor("home tab") { fragment(main) is HomeFragment }
        // The first back leaves main open; only the second back finishes it.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun availabilityToggleChangesTheServerAndTheScreen() {
        val main = toMain()
        // Each tap flips availability, and the stored value, the backend and the label must all
        // agree afterwards.
        click(main, R.id.layoutAvailable)
        waitFor("available") { prefs.userAvailable == "true" }
        assertEquals("true", backend.captain("0500000001").available)
        assertEquals(main.getString(R.string.available), main.findViewById<TextView>(R.id.txt_available).text)
        click(main, R.id.layoutAvailable)
        waitFor("not available") { prefs.userAvailable == "false" }
        assertEquals(main.getString(R.string.not_available), main.findViewById<TextView>(R.id.txt_available).text)
    }

    @Test
    fun inactiveCaptainIsLoggedOutToSplash() {
        val main = toMain()
        // After the captain's status is changed on the backend, the next availability tap must
        // lead to Splash with the login cleared.
        backend.setStatus("0500000001", "blocked")
        click(main, R.id.layoutAvailable)
        next(main, SplashActivity::class.java)
        assertFalse(prefs.loginStatus)
    }

    @Test
    fun logoutFromSettingsReturnsToSplash() {
        toMain()
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.layout_logout)
        // Logout asks for confirmation in a dialog, and pressing yes carries it on.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.butt_yes).performClick()
        next(settings, SplashActivity::class.java)
        // The backend's token for the captain is cleared, showing the logout reached the server.
        assertNull(backend.captain("0500000001").token)
        assertFalse(prefs.loginStatus)
    }

    @Test
    fun englishIsAppliedAndMainRestarted() {
        toMain()
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.layout_lang)
        val language = next(settings, LanguageActivity::class.java)
        // Choosing English restarts main. The stored language, the left-to-right layout and the
        // English title must all follow.
        language.findViewById<View>(R.id.radio_en).performClick()
        val main = next(language, MainActivity::class.java)
        assertEquals("en", LanguagePrefManager(app).appLanguage)
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.window.decorView.layoutDirection)
        // The English title text shows that the new locale reached the resources.
        assertEquals("Home", main.findViewById<TextView>(R.id.txt_mainTitle2).text)
    }

    @Test
    fun rechargeTakesAValidCardOnce() {
        signIn("0500000001")
        val recharge = launch(RechargeActivity::class.java)
        click(recharge, R.id.butt_charge)
        // An empty card number is refused before any request is sent.
        assertEquals(recharge.getString(R.string.required), recharge.findViewById<EditText>(R.id.txt_cardNumber).error)
        type(recharge, R.id.txt_cardNumber, "CARD-100")
        click(recharge, R.id.butt_charge)
        // An accepted card empties the field, and the backend then marks the card used and shows a
        // balance of 150.0.
        waitFor("the card taken") { recharge.findViewById<EditText>(R.id.txt_cardNumber).text.isEmpty() }
        assertTrue(backend.card("CARD-100").used)
        assertEquals(150.0, backend.captain("0500000001").balance, 0.0)
        type(recharge, R.id.txt_cardNumber, "NO-SUCH-CARD")
        click(recharge, R.id.butt_charge)
        // A second call must go out for the unknown card, and the field keeps its text while a
        // message mentioning "card" is shown.
        waitFor("the refusal") { backend.calls.count { it.path == "addChargeCard" } == 2 }
        waitFor("the refusal shown") { recharge.findViewById<EditText>(R.id.txt_cardNumber).text.isNotEmpty() && shows(recharge, "card") }
    }

    @Test
    fun infoScreensGoBackAndReservationTypeGoesToMain() {
        signIn("0500000001")
        // Each info screen must show a title and close on its back button.
        for (screen in listOf(AcceptanceRateActivity::class.java, IncentivesActivity::class.java, WorkHoursActivity::class.java)) {
            val info = launch(screen)
            assertTrue(info.findViewById<TextView>(R.id.txt_barTitle).text.isNotEmpty())
            click(info, R.id.butt_barBack)
            assertTrue(info.isFinishing)
        }
        val reservation = launch(ReservationsTypeActivity::class.java)
        click(reservation, R.id.butt_nextMain)
        // The reservation type screen goes on to main rather than back.
        next(reservation, MainActivity::class.java)
    }

    @Test
    fun validationRulesReportInvalidFields() {
        val field = EditText(app)
        val other = EditText(app)
        // Each check returns true for invalid input. For example, "12345" is filled in but shorter
        // than six characters, while "123456" passes both checks.
        assertTrue(Validation.checkEditTextError(field, "required"))
        assertEquals("required", field.error)
        field.setText("12345")
        assertFalse(Validation.checkEditTextError(field, "required"))
        assertTrue(Validation.checkPasswordLength(field, "short"))
        field.setText("123456")
        assertFalse(Validation.checkPasswordLength(field, "short"))
        other.setText("123457")
        assertTrue(Validation.validateConfirm_Password(field, other, "not matched"))
        other.setText("123456")
        assertFalse(Validation.validateConfirm_Password(field, other, "not matched"))
    }
}
