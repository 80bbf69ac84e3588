/*
 * Drives MainActivity and its Home screen under Robolectric from sign-in through offers, trips and
 * navigation, checking the screens, their dialogs and what the backend recorded: calls, socket
 * events, order statuses, bids and ratings. Position comes from fix, which hands GPS fixes to the
 * shadow LocationManager once a GPS request is registered; home waits for the first fix to reach
 * the server and then pauses frames. Offers arrive by a push started through the messaging
 * service, by setting MainActivity.tripId or by a trip intent, and each step is found as the
 * newest showing dialog holding a known view. Trip tests chain toStartDialog, startAndFinish and
 * then a payment or rating dialog.
 */
package com.brareto.directcaptain

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import captainbackend.BackendRunner
import captainbackend.BackendRunner.Companion.backend
import com.brareto.directcaptain.Fcm.MyFirebaseMessagingService
import com.brareto.directcaptain.Models.route_model.MyRouteModel
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Screens.carList
import com.brareto.directcaptain.Screens.click
import com.brareto.directcaptain.Screens.lastToast
import com.brareto.directcaptain.Screens.launch
import com.brareto.directcaptain.Screens.next
import com.brareto.directcaptain.Screens.signIn
import com.brareto.directcaptain.Screens.toMain
import com.brareto.directcaptain.Screens.waitFor
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Fragment.CaptainGateFragment
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.google.gson.Gson
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Home, offers, trips, route and navigation (J9-J13), from sign-in with fixes fed to the location service. */
@RunWith(BackendRunner::class)
class TripJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefManager(app)
    /**
     * Time stamp of the last simulated fix, in ms; JUnit makes a new instance per test, so each
     * test starts at 0.
     */
    private var fixTime = 0L

    /** HomeFragment keeps the last position and first-fix flag, MainActivity the offered trip, in companions that outlive a test. */
    @Before
    @After
    fun forgetThePosition() {
        HomeFragment.currentLatLng = null
        HomeFragment.sendLocal = false
        MainActivity.tripId = MutableLiveData() // the Mains earlier tests left running observe the old one
    }

    private fun fix(lat: Double, lng: Double) {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // simulateLocation reaches only listeners already registered, so a fix given earlier would
        // be lost.
        waitFor("the location request") { locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // From the second fix on, the main looper runs 10 s first, so the clock moves as far as
        // the fix times do: 10 000, 20 000 and so on.
        if (fixTime > 0) ShadowLooper.idleMainLooper(10, SECONDS)
        fixTime += 10000
        locations.simulateLocation(Location("gps").apply { latitude = lat; longitude = lng; time = fixTime; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    /**
     * Main once the first fix has reached the server. From here frames are paused: an unpaused Choreographer advances
     * the clock at each frame asked for, so one idle would run the offer's 25 s bar out. Paused, a frame runs when the
     * clock is advanced (waitFor, by the frame delay: 1 ns), so the bar moves only as the test moves the clock.
     */
    private fun home(phone: String = "0500000001", main: MainActivity = toMain(phone)) = main.also {
        fix(24.70, 46.68)
        waitFor("near orders") { backend.calls.any { it.path == "CaptainNearOrders" } }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofNanos(1))
    }

    private fun available(main: MainActivity) = main.also {
        click(main, R.id.layoutAvailable)
        waitFor("available") { prefs.userAvailable == "true" }
    }

    /**
     * Delivers a newOrder push as the service's start command would carry it: the order id as a
     * string, with title and message in both languages.
     */
    private fun push(orderId: Int) = Robolectric.buildService(MyFirebaseMessagingService::class.java, Intent().putExtras(bundleOf("key" to "newOrder",
        "order_id" to "$orderId", "title_ar" to "طلب", "message_ar" to "طلب جديد", "title_en" to "Order", "message_en" to "New order"))).create().startCommand(0, 1)

    private fun dialog(id: Int): Dialog {
        waitFor("a dialog with ${app.resources.getResourceEntryName(id)}") {
            // Only the newest dialog is looked at, and it must be showing and hold the view; a
            // view in an older dialog still open is not found.
            ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(id) != null } == true
        }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * An offer is the dialog with an accept button, whichever way it came.
     */
    private fun offer() = dialog(R.id.text_accept)

    /**
     * performClick returns true only when a click listener is set, so tapping a view with none
     * fails the test.
     */
    private fun tap(dialog: Dialog, id: Int) = assertTrue(dialog.findViewById<View>(id).performClick())

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun step(orderId: Int, status: String) = waitFor("order $orderId $status") { backend.order(orderId).captain_status == status }

    private fun shown(main: Activity, id: Int) = waitFor("${app.resources.getResourceEntryName(id)} shown") { main.findViewById<View>(id).visibility == View.VISIBLE }

    private fun mapsTo(from: Activity, destination: String) {
        val maps = shadowOf(from).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // The & after the destination makes the whole label match, not just a prefix of it.
        assertTrue(maps.dataString, maps.dataString!!.contains("daddr=$destination&"))
    }

    /** Accepts the pushed offer, heads to the client and confirms arrival: the start dialog. */
    private fun toStartDialog(main: MainActivity, orderId: Int): Dialog {
        push(orderId)
        tap(offer(), R.id.text_accept)
        step(orderId, "captain_accept")
        shown(main, R.id.layout_afterAccept)
        click(main, R.id.butt_startNavigation)
        val arrival = dialog(R.id.butt_confirmArrival)
        shadowOf(main).clearNextStartedActivities() // the pickup handed to Google Maps
        tap(arrival, R.id.butt_confirmArrival)
        step(orderId, "captain_arrived")
        // The start dialog is the one with the wait timer; the after-accept layout stays visible
        // behind it.
        return dialog(R.id.dialogTime).also { assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_afterAccept).visibility) }
    }

    private fun startAndFinish(main: MainActivity, start: Dialog, orderId: Int) {
        tap(start, R.id.butt_startOrder)
        // Orders other than food need a second confirmation in a dialog with txt_ready; for a food
        // order one tap starts the journey.
        if (backend.order(orderId).order_type != "food") tap(dialog(R.id.txt_ready), R.id.butt_startOrder)
        step(orderId, "start_journey")
        shown(main, R.id.layout_finishOrder)
        // What follows depends on the order: a cash trip asks to finish and then to collect, a
        // food order paid by card goes to rating, an external order straight home.
        click(main, R.id.butt_finishOrder)
    }

    private fun rateAndGoHome(main: MainActivity, rate: Dialog, orderId: Int) {
        rate.findViewById<RatingBar>(R.id.rateClient).rating = 4f
        tap(rate, R.id.butt_confirmFinish)
        // Rating returns to a new Main; the rating of 4 is stored on the order and the captain is
        // available again, both in prefs and on the server.
        next(main, MainActivity::class.java)
        assertEquals(4f, backend.order(orderId).captain_rating)
        assertEquals("true", prefs.userAvailable)
        assertEquals("true", backend.captain("0500000001").available)
    }

    @Test
    fun eachFixGoesToTheServerAndTheFirstLoadsTheNearOrders() {
        val main = home()
        waitFor("the unread count") { main.findViewById<TextView>(R.id.badge).text == "2" }
        // The first fix's location update comes just before the near-orders request, as the last
        // two calls.
        assertEquals(listOf("updateUserlocale", "CaptainNearOrders"), backend.calls.map { it.path }.takeLast(2))
        assertEquals(24.70, backend.captain("0500000001").lat, 0.0)
        val sent = backend.awaitEvent("updatelocation", 1, 10000).data as Map<*, *>
        // The value may come as a quoted string, hence the trim; 24.70 as a double prints as 24.7.
        assertEquals("24.7", sent["lat"].toString().trim('"'))
        assertEquals("Asia/Riyadh", sent["time_zone"])
        assertEquals(24.70, prefs.userLat!!, 0.0)
        fix(24.71, 46.69)
        waitFor("the second fix on the server") { backend.captain("0500000001").lat == 24.71 }
        // A second fix updates the server but does not reload near orders: still one call.
        assertEquals(1, backend.calls.count { it.path == "CaptainNearOrders" })
        // Main started anew (after a refused offer, a trip, a push): the old one's end closes the shared socket.
        val old = Screens.launched!!
        launch(MainActivity::class.java)
        old.pause().stop().destroy()
        fix(24.72, 46.70)
        waitFor("a fix after the restart on the server") { backend.captain("0500000001").lat == 24.72 }
    }

    @Test
    fun anOrderInProgressResumesAtTheStepOfItsStatus() {
        val main = home("0500000004")
        shown(main, R.id.layout_afterAccept)
        assertEquals("Tahlia St, Riyadh", main.findViewById<TextView>(R.id.txt_addressArrive).text)
        // Each in-progress status maps to a view of the dialog Main must reopen at; mapOf keeps
        // this order, so the loop ends with captain_finished_no_payment still set.
        val steps = mapOf("captain_in_road" to R.id.butt_confirmArrival, "captain_arrived" to R.id.dialogTime,
            "start_journey" to R.id.butt_finishOrder, "captain_finished_no_payment" to R.id.txt_collectedAmount)
        for ((status, view) in steps) {
            backend.order(1005).captain_status = status
            launch(MainActivity::class.java)
            dialog(view)
        }
        backend.order(1005).order_src = "external" // no clients
        launch(MainActivity::class.java)
        // With that last status still set, an external order also opens the collect dialog.
        dialog(R.id.txt_collectedAmount)
    }

    @Test
    fun aFirstFixBeforeTheMapIsReadyStillLoadsTheNearOrders() {
        val main = toMain()
        val home = HomeFragment()
        // The position is given directly right after commitNow; near orders must still be loaded
        // from this first position.
        main.supportFragmentManager.beginTransaction().replace(R.id.main_fragment, home).commitNow()
        home.updateMyLatLng(24.70, 46.68)
        waitFor("near orders") { backend.calls.any { it.path == "CaptainNearOrders" } }
    }

    @Test
    fun pushedOfferShowsItsDetailsAndBarAndAcceptTakesIt() {
        val main = available(home())
        push(1001)
        val offer = offer()
        assertEquals(View.VISIBLE, offer.findViewById<View>(R.id.layout_displayOrder).visibility)
        assertEquals("Please call when you arrive", text(offer, R.id.txt_note))
        assertEquals("2024-05-01 10:30", text(offer, R.id.txt_time_trp))
        // 12.5 s is half of the 25 s bar, so the progress must lie strictly between empty and
        // full.
        ShadowLooper.idleMainLooper(12500, MILLISECONDS)
        val bar = offer.findViewById<ProgressBar>(R.id.progressBar)
        assertTrue("${bar.progress}", bar.progress > 0 && bar.progress < bar.max)
        tap(offer, R.id.text_accept)
        step(1001, "captain_accept")
        shown(main, R.id.layout_afterAccept)
        // Taking an offer marks the captain unavailable locally.
        assertEquals("false", prefs.userAvailable)
        assertFalse(offer.isShowing)
    }

    @Test
    fun offerEndsOnTimeoutPullDownAndRefuse() {
        val main = available(home())
        push(1001)
        val offer = offer()
        // At 24 s the offer is still open; 2 s more passes the 25 s mark, closes it and brings the
        // bottom bar back.
        ShadowLooper.idleMainLooper(24, SECONDS)
        assertTrue(offer.isShowing)
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertFalse(offer.isShowing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_appBar).visibility)
        push(1003)
        tap(offer(), R.id.pull_down)
        // Pulling the offer down only closes it: no withdrawal is sent, unlike refusing below.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(backend.calls.none { it.path == "CaptainWithdrawOrder" })
        push(1001)
        tap(offer(), R.id.text_refuse)
        next(main, MainActivity::class.java)
        // Refusing records one withdrawal entry for the order and leaves it pending.
        assertEquals(listOf(1), backend.order(1001).withdrawn)
        assertEquals("pending", backend.order(1001).captain_status)
    }

    /** Home, the gate tab, Home again: only the new Home answers the offer [trigger] sends. */
    private fun replacedHomeOffersOnce(trigger: () -> Unit) {
        val main = available(home())
        click(main, R.id.butt_gate)
        waitFor("the gate tab") { main.supportFragmentManager.findFragmentById(R.id.main_fragment) is CaptainGateFragment }
        click(main, R.id.butt_main)
        waitFor("a new Home") { main.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment }
        trigger()
        offer()
        assertEquals(1, backend.calls.count { it.path == "orderDetails" })
    }

    @Test
    fun aHomeReplacedByAnotherTabOpensNoTripOffer() = replacedHomeOffersOnce { MainActivity.tripId.value = 1001 }

    @Test
    fun aHomeReplacedByAnotherTabTakesNoPushedOffer() = replacedHomeOffersOnce { push(1001) }

    @Test
    fun mapSetupRerunByTheLocationSettingsReplyOffersOnce() {
        val main = available(home())
        // Hands Home a settings reply as an activity result; the next offer must still fetch its
        // details only once.
        main.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.onActivityResult(100, Activity.RESULT_OK, Intent())
        MainActivity.tripId.value = 1001
        offer()
        assertEquals(1, backend.calls.count { it.path == "orderDetails" })
    }

    @Test
    fun tripIntentOffersAServiceOrderThatTakesAPrice() {
        val cars = signIn("0500000001")
        waitFor("cars") { carList(cars).childCount > 0 }
        carList(cars).getChildAt(0).performClick()
        var started: Intent? = null
        // The car list starts Main; the test builds that Main itself from the started intent, so
        // it can stop it before the trip intent arrives.
        waitFor("Main") { started = shadowOf(cars).nextStartedActivity; started != null }
        val first = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        home(main = first.get())
        first.pause().stop()
        // A Main launched with action trip and a trip id must open the offer for that order
        // without a push.
        launch(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction("trip").putExtra("trip_id", 1003))
        val offer = offer()
        assertEquals("Car towing", text(offer, R.id.tv_trip_type))
        tap(offer, R.id.text_accept)
        // The first accept on this order keeps the dialog open for a price instead of taking the
        // order.
        assertTrue(offer.isShowing)
        offer.findViewById<EditText>(R.id.et_offer_price).setText("80")
        tap(offer, R.id.text_accept)
        // The entered 80 reaches the backend as "80.00", and only one bid call is made.
        waitFor("the price offer") { backend.order(1003).bids[1] == "80.00" }
        assertEquals(1, backend.calls.count { it.path == "CaptainApplyBid" })
    }

    @Test
    fun offerLabelsFollowThePaymentTypeAndOrderType() {
        val main = available(home())
        val expected = listOf(Triple(1001, R.string.cash, main.getString(R.string.trip)), Triple(1002, R.string.electronic_payment, main.getString(R.string.food)),
            Triple(1003, R.string.stc_payment, "Car towing"), Triple(1004, R.string.cash, "Parcel delivery"))
        for ((order, payment, type) in expected) {
            push(order)
            val offer = offer()
            assertEquals(main.getString(payment), text(offer, R.id.txt_payType))
            assertEquals(type, text(offer, R.id.tv_trip_type))
            // 26 s lets each offer run past its 25 s time-out, so the next push is the newest
            // dialog.
            ShadowLooper.idleMainLooper(26, SECONDS)
        }
    }

    @Test
    fun tripOrderPaidInCashIsCollectedRatedAndEndsAtHome() {
        val main = available(home())
        startAndFinish(main, toStartDialog(main, 1001), 1001)
        tap(dialog(R.id.butt_finishOrder), R.id.butt_finishOrder)
        val collect = dialog(R.id.txt_collectedAmount)
        assertEquals("captain_finished_no_payment", backend.order(1001).captain_status)
        tap(collect, R.id.butt_send)
        // An empty amount sets an error on the field and sends nothing to the server.
        assertEquals(main.getString(R.string.enter_collect_amount), collect.findViewById<EditText>(R.id.txt_collectedAmount).error)
        assertTrue(backend.calls.none { it.path == "CaptainConfirmFinishSimpleOrder" })
        collect.findViewById<EditText>(R.id.txt_collectedAmount).setText("35")
        tap(collect, R.id.butt_send)
        val rate = dialog(R.id.txt_amountClient)
        assertEquals("35", text(rate, R.id.txt_amountClient))
        // The typed 35 is shown as typed on the rating dialog and stored with two decimals,
        // "35.00".
        assertEquals("35.00", backend.order(1001).paid_amount)
        rateAndGoHome(main, rate, 1001)
    }

    @Test
    fun foodOrderPaidByCardIsReceivedAndRated() {
        val main = available(home())
        val start = toStartDialog(main, 1002)
        // A food order shows its own guide text and start-button label after arrival.
        assertEquals(main.getString(R.string.inway_to_rest), main.findViewById<TextView>(R.id.tv_guide).text)
        assertEquals(main.getString(R.string.recieve_order), text(start, R.id.butt_startOrder))
        startAndFinish(main, start, 1002)
        val rate = dialog(R.id.rateClient)
        // A card-paid food order finishes on the server with no collect step.
        assertEquals("finished", backend.order(1002).captain_status)
        rateAndGoHome(main, rate, 1002)
    }

    @Test
    fun externalOrderFinishesWithoutPaymentAndGoesHome() {
        val main = available(home())
        startAndFinish(main, toStartDialog(main, 1004), 1004)
        // An external order skips payment and rating and returns to a new Main.
        next(main, MainActivity::class.java)
        assertEquals("finished", backend.order(1004).captain_status)
        assertEquals("true", prefs.userAvailable)
    }

    @Test
    fun waitTimerCountsFiveMinutesThenCancelWithdraws() {
        // Set before home, so Main opens straight at the start dialog with the wait timer.
        backend.order(1005).captain_status = "captain_arrived"
        val main = home("0500000004")
        val start = dialog(R.id.dialogTime)
        // The timer shows whole minutes left: " : 4" at once and one less after each 60 s, with
        // cancel hidden while time is left.
        for (left in 4 downTo 0) {
            assertTrue(text(start, R.id.dialogTime), text(start, R.id.dialogTime).endsWith(" : $left"))
            assertEquals(View.GONE, start.findViewById<View>(R.id.butt_cancel).visibility)
            ShadowLooper.idleMainLooper(60, SECONDS)
        }
        assertEquals(main.getString(R.string.time_out), text(start, R.id.dialogTime))
        // Cancelling after the time-out returns the order to pending.
        tap(start, R.id.butt_cancel)
        next(main, MainActivity::class.java)
        assertEquals("pending", backend.order(1005).captain_status)
    }

    @Test
    fun routeIsDecodedAndDrawnWithItsEndsAndBounds() {
        val main = available(home())
        push(1001)
        offer()
        val map = (main.supportFragmentManager.findFragmentById(R.id.main_fragment) as HomeFragment).mapGoogle
        waitFor("the route") { map.polylines.isNotEmpty() }
        val route = map.polylines.single().points.map { it.latitude to it.longitude }
        // Checks the first, fifth and last decoded points, so both ends and a point inside are
        // tested.
        assertEquals(listOf(24.7136 to 46.6753, 24.7136 to 46.7386, 24.7743 to 46.7386), listOf(route.first(), route[4], route.last()))
        assertTrue(map.markers.map { it.title }.containsAll(listOf("King Fahd Rd, Riyadh", "Granada Mall, Riyadh")))
        val bounds = map.cameraUpdate.bounds
        // The camera bounds span the route's extremes: southwest takes the lowest latitude and
        // longitude, 24.7136 and 46.6753, northeast the highest, 24.7743 and 46.7386.
        assertEquals(listOf(24.7136, 46.6753, 24.7743, 46.7386), listOf(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude))
    }

    @Test
    fun aFailedRouteIsToldWithoutACrash() {
        val errors = mutableListOf<Throwable>()
        // Errors RxJava cannot deliver go to this handler; the failed route must be told by a
        // toast and leave nothing here, and reset in finally restores the default for later tests.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val main = available(home())
            backend.failNext = "directions"
            push(1001)
            offer()
            waitFor("the error told") { lastToast() == main.getString(R.string.error_connection) }
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun decodePolyReadsGooglesExample() {
        val reply = Gson().fromJson("""{"routes":[{"legs":[{"steps":[{"polyline":{"points":"_p~iF~ps|U_ulLnnqC_mqNvxq`@"}}]}]}]}""", MyRouteModel::class.java)
        // A fresh HomeFragment with no view is enough, so only the decoding is tested; the
        // expected points include negative longitudes.
        val points = HomeFragment().getDirectionPolylines(reply.routes).map { it.latitude to it.longitude }
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453), points)
    }

    @Test
    fun navigationButtonsHandTheRightDestinationToGoogleMaps() {
        val main = home("0500000004")
        shown(main, R.id.layout_afterAccept)
        click(main, R.id.butt_startNavigation)
        val arrival = dialog(R.id.butt_map)
        // Before arrival both Main's navigation and the dialog's map button lead to the pickup;
        // after arrival butt_start and butt_startGoogle lead to the drop-off.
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
