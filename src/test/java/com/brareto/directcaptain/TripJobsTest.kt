package com.brareto.directcaptain

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import captainbackend.BackendRunner
import captainbackend.BackendRunner.Companion.backend
import com.brareto.directcaptain.Models.route_model.MyRouteModel
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Screens.click
import com.brareto.directcaptain.Screens.launch
import com.brareto.directcaptain.Screens.next
import com.brareto.directcaptain.Screens.toMain
import com.brareto.directcaptain.Screens.waitFor
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.google.gson.Gson
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Home, offers, trips, route and navigation (J9-J13), from sign-in with fixes fed to the location service. */
@RunWith(BackendRunner::class)
class TripJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefManager(app)
    private var fixTime = 0L

    /** HomeFragment keeps the last position and the first-fix flag in its companion, which outlives a test. */
    @Before
    @After
    fun forgetThePosition() {
        HomeFragment.currentLatLng = null
        HomeFragment.sendLocal = false
    }

    private fun fix(lat: Double, lng: Double) {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        waitFor("the location request") { locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        if (fixTime > 0) ShadowLooper.idleMainLooper(10, SECONDS)
        fixTime += 10000
        locations.simulateLocation(Location("gps").apply { latitude = lat; longitude = lng; time = fixTime })
    }

    /** Main once the first fix has reached the server. */
    private fun home(phone: String = "0500000001", main: MainActivity = toMain(phone)) = main.also {
        fix(24.70, 46.68)
        waitFor("near orders") { backend.calls.any { it.path == "CaptainNearOrders" } }
    }

    private fun dialog(id: Int): Dialog {
        waitFor("a dialog with ${app.resources.getResourceEntryName(id)}") {
            ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(id) != null } == true
        }
        return ShadowDialog.getLatestDialog()
    }

    private fun tap(dialog: Dialog, id: Int) = assertTrue(dialog.findViewById<View>(id).performClick())

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun step(orderId: Int, status: String) = waitFor("order $orderId $status") { backend.order(orderId).captain_status == status }

    private fun shown(main: Activity, id: Int) = waitFor("${app.resources.getResourceEntryName(id)} shown") { main.findViewById<View>(id).visibility == View.VISIBLE }

    private fun mapsTo(from: Activity, destination: String) {
        val maps = shadowOf(from).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertTrue(maps.dataString, maps.dataString!!.contains("daddr=$destination&"))
    }

    @Test
    fun eachFixGoesToTheServerAndTheFirstLoadsTheNearOrders() {
        val main = home()
        waitFor("the unread count") { main.findViewById<TextView>(R.id.badge).text == "2" }
        assertEquals(listOf("updateUserlocale", "CaptainNearOrders"), backend.calls.map { it.path }.takeLast(2))
        assertEquals(24.70, backend.captain("0500000001").lat, 0.0)
        assertEquals("24.7", (backend.awaitEvent("updatelocation", 1, 10000).data as Map<*, *>)["lat"].toString().trim('"'))
        assertEquals(24.70, prefs.userLat!!, 0.0)
    }

    @Test
    fun anOrderInProgressResumesAtTheStepOfItsStatus() {
        val main = home("0500000004")
        shown(main, R.id.layout_afterAccept)
        assertEquals("Tahlia St, Riyadh", main.findViewById<TextView>(R.id.txt_addressArrive).text)
        val steps = mapOf("captain_in_road" to R.id.butt_confirmArrival, "captain_arrived" to R.id.dialogTime,
            "start_journey" to R.id.butt_finishOrder, "captain_finished_no_payment" to R.id.txt_collectedAmount)
        for ((status, view) in steps) {
            backend.order(1005).captain_status = status
            launch(MainActivity::class.java)
            dialog(view)
        }
    }

    @Test
    fun waitTimerCountsFiveMinutesThenCancelWithdraws() {
        backend.order(1005).captain_status = "captain_arrived"
        val main = home("0500000004")
        val start = dialog(R.id.dialogTime)
        for (left in 4 downTo 0) {
            assertTrue(text(start, R.id.dialogTime), text(start, R.id.dialogTime).endsWith(" : $left"))
            assertEquals(View.GONE, start.findViewById<View>(R.id.butt_cancel).visibility)
            ShadowLooper.idleMainLooper(60, SECONDS)
        }
        assertEquals(main.getString(R.string.time_out), text(start, R.id.dialogTime))
        tap(start, R.id.butt_cancel)
        next(main, MainActivity::class.java)
        assertEquals("pending", backend.order(1005).captain_status)
    }

    @Test
    fun decodePolyReadsGooglesExample() {
        val reply = Gson().fromJson("""{"routes":[{"legs":[{"steps":[{"polyline":{"points":"_p~iF~ps|U_ulLnnqC_mqNvxq`@"}}]}]}]}""", MyRouteModel::class.java)
        val points = HomeFragment().getDirectionPolylines(reply.routes).map { it.latitude to it.longitude }
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453), points)
    }

    @Test
    fun navigationButtonsHandTheRightDestinationToGoogleMaps() {
        val main = home("0500000004")
        shown(main, R.id.layout_afterAccept)
        click(main, R.id.butt_startNavigation)
        val arrival = dialog(R.id.butt_map)
        mapsTo(main, "24.71,46.67 (Tahlia St, Riyadh)")
        tap(arrival, R.id.butt_map)
        mapsTo(main, "24.71,46.67 (Tahlia St, Riyadh)")
        tap(arrival, R.id.butt_confirmArrival)
        val start = dialog(R.id.butt_start)
        tap(start, R.id.butt_start)
        mapsTo(main, "24.8,46.7 (King Khalid Airport Rd, Riyadh)")
        tap(start, R.id.butt_startOrder)
        tap(dialog(R.id.txt_ready), R.id.butt_startOrder)
        shown(main, R.id.layout_startNavigation)
        click(main, R.id.butt_startGoogle)
        mapsTo(main, "24.8,46.7 (King Khalid Airport Rd, Riyadh)")
    }
}
