/*
 * Drives the trip details and chat screens under Robolectric against the backend that
 * BackendRunner provides, checking both what the screens show and what the backend recorded: calls
 * with their parameters, socket events and stored messages. Most tests start from tripDetails, and
 * the chat test builds ChatActivity from the intent the details screen started. A second socket.io
 * client joins conversation 501 as the other side, so delivery is checked both ways, and again
 * after the chat is stopped and restarted.
 */
package com.brareto.directcaptain

import android.Manifest
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import captainbackend.BackendRunner
import captainbackend.BackendRunner.Companion.backend
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Screens.click
import com.brareto.directcaptain.Screens.launch
import com.brareto.directcaptain.Screens.next
import com.brareto.directcaptain.Screens.shows
import com.brareto.directcaptain.Screens.signIn
import com.brareto.directcaptain.Screens.type
import com.brareto.directcaptain.Screens.waitFor
import com.brareto.directcaptain.Ui.Activity.ChatActivity
import com.brareto.directcaptain.Ui.Activity.ChooseCarActivity
import com.brareto.directcaptain.Ui.Activity.SigninActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.TripDetailsActivity
import com.github.nkzawa.socketio.client.IO
import com.squareup.picasso.PicassoProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J14 trip details and J15 chat for captain 0500000004, who holds trip 1005 with conversation 501. */
@RunWith(BackendRunner::class)
class TripAndChatJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Signs in through the screens, then opens trip details with the intent HomeFragment builds. */
    private fun tripDetails(): TripDetailsActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the manifest's provider, which Robolectric does not create
        signIn("0500000004")
        // The stored position is what the orderDetails request sends as lat and long; the first
        // test expects exactly "24.72" and "46.68".
        SharedPrefManager(app).setUserLatLng(24.72, 46.68)
        // id becomes the order_id of the request, and conv_id is handed on unchanged when the chat
        // icon is tapped.
        val details = launch(TripDetailsActivity::class.java, Intent(app, TripDetailsActivity::class.java).putExtra("conv_id", 501).putExtra("id", 1005))
        // Waiting on the recorded call alone would race the reply; the filled-in name shows the
        // reply has reached the screen.
        waitFor("the order") { backend.calls.any { it.path == "orderDetails" } && details.findViewById<TextView>(R.id.txt_name).text.isNotEmpty() }
        return details
    }

    /**
     * Returns the layout gravity of the one attached message row with this text; single fails if
     * no attached row or several rows hold it, so a duplicate also fails here.
     */
    private fun gravity(chat: ChatActivity, text: String): Int {
        val list = chat.findViewById<RecyclerView>(R.id.recycler_msg)
        val row = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_message) }.single { it.text == text }
        return (row.layoutParams as FrameLayout.LayoutParams).gravity
    }

    @Test
    fun tripDetailsShowTheOrderAndLeadToDialerAndChat() {
        val details = tripDetails()
        val sent = backend.calls.single { it.path == "orderDetails" }.params
        assertEquals(listOf("1005", "24.72", "46.68"), listOf(sent["order_id"], sent["lat"], sent["long"]))
        // Labels are read from the app's strings, so the check holds in any locale; the other
        // texts come from the backend's order 1005.
        for (text in listOf("Sara Client", details.getString(R.string.cash), details.getString(R.string.trip), "Tahlia St, Riyadh",
                "King Khalid Airport Rd, Riyadh", details.getString(R.string.no_notes)))
            assertTrue(text, shows(details, text))
        assertEquals(4.5f, details.findViewById<RatingBar>(R.id.userRating).rating)
        assertEquals(View.GONE, details.findViewById<View>(R.id.rest_lay).visibility)
        click(details, R.id.butt_call)
        // nextStartedActivity hands out started intents in order and removes each, so the intent
        // read after the second click is the chat's own.
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0555000101", dial.dataString)
        click(details, R.id.chat_iv)
        assertEquals(501, shadowOf(details).nextStartedActivity.getIntExtra("conv_id", 0))
    }

    @Test
    fun tripDetailsLabelPaymentOrderTypeAndRestaurant() {
        backend.order(1005).apply { payment_type = "visa"; order_type = "food"; icon = "img/burger-house.png"; place_name = "Burger House"; notes = "Ring twice" }
        var details = tripDetails()
        for (text in listOf(details.getString(R.string.electronic_payment), details.getString(R.string.food), "Burger House", "Ring twice"))
            assertTrue(text, shows(details, text))
        // The image reaches the view through the main looper, so each poll also runs it forward
        // 300 ms until the icon is set.
        waitFor("the restaurant icon") { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); details.findViewById<ImageView>(R.id.iv_rest).drawable != null }
        // Second variant: an external order, opened without conv_id, which must show the package
        // type and sender and hide the client rating shown above as 4.5.
        backend.order(1005).apply { payment_type = "stc"; order_src = "external"; package_type = "Parcel delivery"; user_name = "External Sender" }
        details = launch(TripDetailsActivity::class.java, Intent(app, TripDetailsActivity::class.java).putExtra("id", 1005))
        waitFor("the external order") { shows(details, "External Sender") }
        assertTrue(shows(details, details.getString(R.string.stc_payment)) && shows(details, "Parcel delivery"))
        assertEquals(View.GONE, details.findViewById<View>(R.id.userRating).visibility)
    }

    @Test
    fun chatLoadsHistorySendsAndReceivesAlsoAfterComingBack() {
        val details = tripDetails()
        click(details, R.id.chat_iv)
        // buildActivity keeps the controller, which the test later uses to stop and restart this
        // same chat.
        val chatScreen = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val chat = chatScreen.get()
        waitFor("the history") { shows(chat, "Hello, I am at the gate") && shows(chat, "On my way, 5 minutes") }
        // forceNew gives this client its own connection rather than a manager shared with the
        // app's socket to the same URL.
        val client = IO.socket(backend.socketUrl(), IO.Options().apply { forceNew = true })
        // The message handler runs on the socket's thread while the test thread reads, hence a
        // thread-safe list.
        val received = CopyOnWriteArrayList<String>()
        client.on("message") { received.add((it[0] as JSONObject).getString("content")) }
        client.connect().emit("adduser", JSONObject().put("conversation", 501).put("client", "101"))
        waitFor("both in the conversation") { backend.events("adduser").size == 2 }

        type(chat, R.id.editTextMessage, "Arriving now")
        click(chat, R.id.iv_send)
        waitFor("the sent message shown", 500) { shows(chat, "Arriving now") }
        // Comparing the whole list also fails if the client got the message twice.
        waitFor("the client to receive it") { received == listOf("Arriving now") }
        assertEquals("Arriving now", backend.conversation(501).messages.last().content)
        backend.clientSays(501, "See you at the gate")
        waitFor("the client's message") { shows(chat, "See you at the gate") }
        for ((text, side) in mapOf("On my way, 5 minutes" to Gravity.END, "Arriving now" to Gravity.END,
                "Hello, I am at the gate" to Gravity.START, "See you at the gate" to Gravity.START))
            assertEquals(text, side, gravity(chat, text))

        // Stopping and restarting must rejoin the conversation exactly once, raising adduser
        // events from 2 to 3.
        chatScreen.pause().stop()
        chatScreen.restart().resume()
        waitFor("back in the conversation") { backend.events("adduser").size == 3 }
        backend.clientSays(501, "I can see your car")
        waitFor("the message after coming back") { shows(chat, "I can see your car") }
        // Gives a second copy of the last message time to arrive before the rows are counted.
        Thread.sleep(300)
        // Five rows: the two history messages, the one sent and the two from the client.
        waitFor("no copy of it") { chat.findViewById<RecyclerView>(R.id.recycler_msg).adapter!!.itemCount == 5 }
        client.close()
    }

    @Test
    fun aMessageSentWithoutTheHistoryStillGoesOut() {
        signIn("0500000004")
        // The next conversation request fails, so the chat opens without its history.
        backend.failNext = "conversation"
        val chat = launch(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conv_id", 501))
        // Typing only after the history request makes sure the failure has already happened when
        // the message is sent.
        waitFor("the history asked for") { backend.calls.any { it.path == "conversation" } }
        type(chat, R.id.editTextMessage, "Arriving now")
        click(chat, R.id.iv_send)
        waitFor("the message on the server") { backend.conversation(501).messages.last().content == "Arriving now" }
    }
}
