/*
 * Exercises the captain's gate and profile tabs, the notification list, push messages and location
 * batches under Robolectric with the BackendRunner backend. Screen tests sign in through
 * Screens.toMain and then drive real views. Push tests start MyFirebaseMessagingService with the
 * message data as intent extras. They read the results from the shadow NotificationManager, the
 * application's "order" broadcasts and the activities it started. availableOnHome resets the
 * availability preference and MainActivity's static flags before each test. Each test then changes
 * one of these values to pick the branch it checks.
 */
package com.brareto.directcaptain

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import captainbackend.BackendRunner
import captainbackend.BackendRunner.Companion.backend
import com.brareto.directcaptain.Fcm.MyFirebaseMessagingService
import com.brareto.directcaptain.Network.SocketConnection
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Screens.carList
import com.brareto.directcaptain.Screens.click
import com.brareto.directcaptain.Screens.launch
import com.brareto.directcaptain.Screens.next
import com.brareto.directcaptain.Screens.shows
import com.brareto.directcaptain.Screens.signIn
import com.brareto.directcaptain.Screens.toMain
import com.brareto.directcaptain.Screens.type
import com.brareto.directcaptain.Screens.waitFor
import com.brareto.directcaptain.Ui.Activity.AcceptanceRateActivity
import com.brareto.directcaptain.Ui.Activity.ChatActivity
import com.brareto.directcaptain.Ui.Activity.ChooseCarActivity
import com.brareto.directcaptain.Ui.Activity.IncentivesActivity
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Activity.NotificationsActivity
import com.brareto.directcaptain.Ui.Activity.RechargeActivity
import com.brareto.directcaptain.Ui.Activity.ReservationsTypeActivity
import com.brareto.directcaptain.Ui.Activity.SigninActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.WorkHoursActivity
import com.brareto.directcaptain.Ui.Fragment.CaptainGateFragment
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.brareto.directcaptain.Ui.Fragment.ProfileFragment
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(BackendRunner::class)
class ProfileNotificationsPushTest {
    /**
     * prefs builds a new SharedPrefManager over this application on every access, so each use
     * reads through a fresh manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefManager(app)

    /**
     * The fragment now in MainActivity's main container; tests check its type to see which tab is
     * showing.
     */
    private fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_fragment)

    /**
     * Delivers a push the way a start command would carry it: the pairs become intent extras, the
     * service is created and started once.
     */
    private fun push(vararg data: Pair<String, String>) {
        Robolectric.buildService(MyFirebaseMessagingService::class.java, Intent().putExtras(bundleOf(*data))).create().startCommand(0, 1)
        // Drains the main looper so the notifications, broadcasts and activity starts the push
        // posts are done before any assertion.
        ShadowLooper.idleMainLooper()
    }

    /**
     * All notifications posted so far; tests that call single() expect exactly one.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * Class name of the activity that the notification's content PendingIntent would open.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.component!!.className
    /**
     * Only broadcasts with the action "order" count; a foreground new order is expected to appear
     * here.
     */
    private val orders get() = shadowOf(app).broadcastIntents.filter { it.action == "order" }
    /**
     * Robolectric removes the intent it returns, so a second read gives the next start, or null
     * when nothing else was started.
     */
    private val started get() = shadowOf(app).nextStartedActivity
    /**
     * The newOrder payload for order 7; its title_ar value is the notification title the tests
     * compare.
     */
    private val newOrder = arrayOf("key" to "newOrder", "order_id" to "7", "title_ar" to "طلب جديد", "message_ar" to "طلب قريب منك")

    @Before
    fun availableOnHome() {
        // The new-order tests branch on these three values: availability, DISPLAY_ORDER (1 here, 2
        // off the Home tab, 0 while holding an order) and whether the screen is visible.
        prefs.userAvailable = "true"
        MainActivity.DISPLAY_ORDER = 1
        MainActivity.isScreenVisible = false
    }

    /**
     * Lists the app's own package as one cached process, so a check of running processes sees the
     * app in the background.
     */
    private fun inBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; pkgList = arrayOf(app.packageName) }))

    @Test
    fun gateShowsThePerformancePageAndBackWalksItsHistoryThenHome() {
        val main = toMain()
        click(main, R.id.butt_gate)
        val web = fragment(main)!!.requireView().findViewById<WebView>(R.id.captainGatWebVew)
        // The exact gate URL is pinned here, so any change to its path fails this line.
        assertEquals("https://portal.example/captainPerformance/1/1/ar", shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode) // a later visit asks the server again
        // The captain follows a link on the page.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("https://portal.example/captainPerformance/1/1/ar/week")
        // Robolectric's WebView has no engine to hand the key to its listener, so it is handed as the engine would.
        val keys = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField<Any>(web, "mListenerInfo"), "mOnKeyListener")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // First back: the listener consumes the key and calls goBack once, and the gate fragment
        // stays.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(fragment(main) is CaptainGateFragment)
        // Second back: the test expects the page to be left and Home to replace the gate.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, back)
        assertTrue(fragment(main) is HomeFragment)
    }

    /** A tap at the middle of where [view] is laid out on the screen: a view laid out with no height takes none. */
    private fun tapOnScreen(view: View) {
        // Window coordinates of the view's top-left corner.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The events go to the root view rather than to the row itself, so the tap only
            // reaches the row if layout gave it area at that point.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        // Runs the click handler's posted work so the activity start is recorded before it is
        // read.
        ShadowLooper.idleMainLooper()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    fun profileShowsTheCaptainAndOpensHisScreens() {
        val main = toMain()
        click(main, R.id.butt_profile)
        // Waits for the profile reply to put the captain's name and phone on screen.
        waitFor("the profile") { shows(main, "Ahmed Saleh") && shows(main, "0500000001") }
        assertEquals("Ahmed Saleh", prefs.userData.name)
        assertEquals(1, main.findViewById<TextView>(R.id.txt_mainTitle2).lineCount) // the top bar is one row high
        val view = fragment(main) as ProfileFragment
        // started removes each intent it reads, so every pass checks only the start caused by its
        // own tap.
        for ((row, screen) in listOf(R.id.layout_recharge to RechargeActivity::class.java, R.id.layout_incentives to IncentivesActivity::class.java,
                R.id.layout_work_hours to WorkHoursActivity::class.java, R.id.layout_acc_rate to AcceptanceRateActivity::class.java,
                R.id.layout_reservation_type to ReservationsTypeActivity::class.java)) {
            tapOnScreen(view.requireView().findViewById(row))
            assertEquals(screen.name, started.component!!.className)
        }
    }

    @Test
    fun notificationsArePagedRetriedAndDeleted() {
        // Page 1 holds 10 rows and page 2 brings the list to 12. One delete leaves 11, so the
        // captain has 12 notifications in all.
        repeat(9) { backend.addNotification("0500000001", "Notice $it", "Body $it") }
        val main = toMain()
        click(main, R.id.notif_lay)
        val screen = next(main, NotificationsActivity::class.java)
        waitFor("page 1") { carList(screen).adapter!!.itemCount == 10 }
        assertTrue(shows(screen, "Notice 8"))
        // The next getNotifications call fails, so the scroll to the end loads page 2, which fails
        // and adds a retry row as item 11.
        backend.failNext = "getNotifications"
        carList(screen).scrollBy(0, 10000)
        waitFor("the retry row") { carList(screen).adapter!!.itemCount == 11 }
        // Scrolls again so the retry row is bound and its button can be clicked.
        carList(screen).scrollBy(0, 10000)
        click(screen, R.id.butt_retry)
        waitFor("page 2") { carList(screen).adapter!!.itemCount == 12 }
        // Page 1, then the failed page 2, then page 2 again: a failure does not advance the page
        // number.
        assertEquals(listOf("1", "2", "2"), backend.calls.filter { it.path == "getNotifications" }.map { it.params["page"] })
        carList(screen).scrollBy(0, -10000)
        // The top row is Notice 8, the last one added, so the list is newest first. Deleting that
        // row must remove it both on screen and in the backend.
        carList(screen).getChildAt(0).findViewById<View>(R.id.butt_delete).performClick()
        waitFor("the row removed") { !shows(screen, "Notice 8") }
        assertEquals(11, backend.model().notifications.count { it.captain_id == 1 })
    }

    @Test
    fun captainWithoutNotificationsSeesTheNoItemView() {
        // This captain is expected to have no notifications; the screen is launched directly,
        // without passing through Main.
        signIn("0500000002")
        val screen = launch(NotificationsActivity::class.java)
        waitFor("the empty list") { screen.findViewById<View>(R.id.lay_no_item).visibility == View.VISIBLE }
        assertEquals(View.GONE, carList(screen).visibility)
    }

    @Test
    fun newOrderInTheBackgroundIsANotificationThatOpensNotifications() {
        // In the background the order only becomes a notification that opens
        // NotificationsActivity, and no broadcast is sent.
        inBackground()
        push(*newOrder)
        assertEquals("طلب جديد", notifications.single().title())
        assertEquals(NotificationsActivity::class.java.name, notifications.single().opens())
        assertTrue(orders.isEmpty())
    }

    @Test
    fun newOrderInTheForegroundIsBroadcastToHomeAndNotified() {
        // Without inBackground the order id goes out as the orderId extra of the broadcast, and a
        // notification is posted as well.
        push(*newOrder)
        assertEquals("7", orders.single().getStringExtra("orderId"))
        assertEquals("طلب جديد", notifications.single().title())
    }

    @Test
    fun newOrderIsDroppedWhenNotAvailable() {
        // Unavailable: neither a notification nor a broadcast.
        prefs.userAvailable = "false"
        push(*newOrder)
        assertTrue(notifications.isEmpty() && orders.isEmpty())
    }

    @Test
    fun newOrderIsDroppedOffTheHomeTab() {
        // Any DISPLAY_ORDER other than the Home value drops the order the same way.
        MainActivity.DISPLAY_ORDER = 2
        push(*newOrder)
        assertTrue(notifications.isEmpty() && orders.isEmpty())
    }

    @Test
    fun newOrderWhileHoldingAnOrderIsOnlyNotified() {
        // While holding an order (DISPLAY_ORDER 0), the push is expected to clear sendLocal, post
        // a notification and send no broadcast.
        MainActivity.DISPLAY_ORDER = 0
        HomeFragment.sendLocal = true
        push(*newOrder)
        assertFalse(HomeFragment.sendLocal)
        assertEquals("طلب جديد", notifications.single().title())
        assertTrue(orders.isEmpty())
    }

    /**
     * The cancelOrder payload for the same order 7.
     */
    private val cancel = arrayOf("key" to "cancelOrder", "order_id" to "7", "title_ar" to "إلغاء", "message_ar" to "ألغى العميل الطلب")

    @Test
    fun cancelOrderOnScreenRestartsMainAndNotifies() {
        // Unavailable before the cancel push; the cancel is expected to set availability back to
        // true.
        prefs.userAvailable = "false"
        MainActivity.isScreenVisible = true
        push(*cancel)
        assertEquals("true", prefs.userAvailable)
        assertEquals(MainActivity::class.java.name, notifications.single().opens())
        val restart = started
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Main is restarted in a new, cleared task, so no screen of the cancelled order is left
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun cancelOrderInTheBackgroundOnlyNotifies() {
        prefs.userAvailable = "false"
        inBackground()
        push(*cancel)
        assertEquals("true", prefs.userAvailable)
        assertEquals("إلغاء", notifications.single().title())
        // In the background the cancel only posts a notification and starts nothing.
        assertNull(started)
    }

    @Test
    fun adminMessageIsNotifiedAndOpensMain() {
        // Admin messages take their title from the "title" key, not from "title_ar".
        push("key" to "from_admin", "title" to "الإدارة", "message_ar" to "تم تحديث الأسعار")
        assertEquals("الإدارة", notifications.single().title())
        val main = started
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // MainActivity is started directly with the type extra set to 1.
        assertEquals(1, main.getIntExtra("type", 0))
    }

    @Test
    fun agreedBidRestartsMainOnce() {
        // As in a fresh process: no Home screen of an earlier test observes it.
        MyFirebaseMessagingService.orderId_ = androidx.lifecycle.MutableLiveData()
        val main = toMain()
        push("key" to "agreeBid", "order_id" to "9", "title_ar" to "قبول العرض", "message_ar" to "وافق العميل على سعرك")
        // agreeBid is expected to start a new MainActivity from the current one and finish the
        // current one.
        val again = next(main, MainActivity::class.java)
        assertTrue(main.isFinishing)
        assertEquals("قبول العرض", notifications.single().title())
        // After the new Main has run its pending work, it must stay open and nothing further may
        // start.
        ShadowLooper.idleMainLooper()
        assertFalse(again.isFinishing)
        assertNull(started)
    }

    @Test
    fun chatMessageIsNotifiedWithItsTitleAndOpensTheChat() {
        push("key" to "new_message", "conversation_id" to "3", "title" to "Sara", "message_ar" to "أنا عند الباب")
        val message = notifications.single()
        assertEquals("Sara", message.title())
        assertEquals("أنا عند الباب", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification opens ChatActivity with the conversation id as the conv_id extra.
        val chat = shadowOf(message.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(3, chat.getIntExtra("conv_id", 0))
        push("key" to "new_message", "conversation_id" to "4", "title" to "Omar", "message_ar" to "وصلت")
        // Both notifications must remain, one per conversation. The ids are sorted because the
        // shadow's order is not relied on.
        assertEquals(listOf(3, 4), notifications.map { shadowOf(it.contentIntent).savedIntent.getIntExtra("conv_id", 0) }.sorted())
    }

    @Test
    fun exitUserLogsOutToSplash() {
        // exit_user is expected to clear the login flag and send the captain to SplashActivity.
        prefs.loginStatus = true
        push("key" to "exit_user")
        assertFalse(prefs.loginStatus)
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun newTokenIsTheOneSignInSends() {
        // The service is only created, not started, and onNewToken is called on it directly.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("renewed")
        ShadowLooper.idleMainLooper()
        // The token stored under regId in the ezzak_firebase preferences must equal what getToken
        // returns to sign-in.
        assertEquals(app.getSharedPreferences("ezzak_firebase", 0).getString("regId", null), MyFirebaseMessagingService.getToken(app))
    }

    private fun locationBatch(lat: Double, lng: Double) {
        val fix = Location("fused").apply { latitude = lat; longitude = lng }
        // One fix from the "fused" provider, wrapped as a LocationResult extra on
        // MyLocationService's update action.
        app.sendBroadcast(Intent(MyLocationService.ACTION_PROCESS_UPDATE).putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, arrayListOf(fix)))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun locationBatchGoesToHomeOrOverTheSocket() {
        toMain()
        locationBatch(24.7, 46.6)
        // With a Home screen present, the batch updates HomeFragment.currentLatLng.
        assertEquals(46.6, HomeFragment.currentLatLng!!.longitude, 0.0)
        // A process without a Home screen, whose socket nothing has opened.
        HomeFragment.instance = null
        SocketConnection.onClose()
        // Closing is asynchronous, so the test waits until the socket reports it is disconnected.
        waitFor("the socket closed") { !SocketConnection.mSocket!!.connected() }
        locationBatch(24.8, 46.8)
        // Even with the socket closed and no Home screen, the position must reach the backend, so
        // the code has to open the socket itself.
        waitFor("the position stored") { backend.captain("0500000001").lng == 46.8 }
        // The last updatelocation event must carry the time zone "Asia/Riyadh".
        assertEquals("Asia/Riyadh", (backend.events("updatelocation").last().data as Map<*, *>)["time_zone"])
    }
}
