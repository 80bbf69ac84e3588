/*
 * A chat screen that loads a conversation's history over HTTP and then exchanges live messages
 * through the shared SocketConnection. initializeComponents reads conv_id from the intent,
 * attaches a ChatAdapter to the RecyclerView, fires the chat request and sets the click handlers.
 * onStart connects the "message" listener and announces the user with "adduser", and onStop tears
 * both down. History from the response, the user's own sends and incoming socket messages all go
 * into allMsgs, and the whole list is handed back to the adapter after each change.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.ChatModel
import com.brareto.directcaptain.Models.Data
import com.brareto.directcaptain.Models.Message
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.Network.SocketConnection
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Adapter.ChatAdapter
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import kotlinx.android.synthetic.main.activity_chat.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatActivity : ParentActivity() {
    /**
     * Stays null until a successful response with isValue set, so the other user's id, name and
     * avatar read through it are null before then.
     */
    private var mData : Data? =null

    override fun hideInputType(): Boolean  = true
    override val isEnableToolbar: Boolean get() = false
    override val isFullScreen: Boolean get()  = false
    override val isRecycle: Boolean get()  = false
    override val isEnableBack: Boolean get()  = false
    override val layoutResource: Int get()  = R.layout.activity_chat
    override fun initializeComponents() {
        txt_barTitle.text=getText(R.string.chat)
        // Defaults to 0 when the extra is missing; this id is used in the HTTP request, in
        // "adduser" and in every sent message.
        conv_id=intent.getIntExtra("conv_id",0)
        setRec()
        sendRequest()
        setActions()
    }

    private fun setActions() {
        butt_barBack.setOnClickListener { onBackPressed() }
        iv_send.setOnClickListener {
            // Input that is empty or only whitespace sends nothing.
            if (!editTextMessage.text.isBlank()) {
                val type = "text"
                val msg = editTextMessage.text.toString()
                // The message is shown locally with sender "you" as soon as it is sent, without
                // waiting for the server to confirm it.
                val item = Message(
                    type = type,
                    date = "الآن",
                    content = msg,
                    sender = "you",
                to_user_id = myId)
                allMsgs.add(item)
                mAdapter.swapData(allMsgs)
                recycler_msg.scrollToPosition(allMsgs.lastIndex)
                Log.e("msgs", allMsgs.toString())
                emitSocketMessage("text", editTextMessage.text.toString())
                editTextMessage.text.clear()
            }
        }
    }

    /**
     * content carries msg, or file when msg is null. Until the chat response has set mData, the
     * message goes without receiver_id.
     */
    private fun emitSocketMessage(type: String, msg: String? = null, file: String? = null) {
        Log.e("socket", "sendmessage")
        val messageObj = JSONObject()
        messageObj.put("sender_id",myId.toString())
        messageObj.put("receiver_id", mData?.seconduser?.id?.toString())
        messageObj.put("conversation_id", conv_id)
        messageObj.put("time_zone", mSharedPrefManager.userData.timeZone)
        messageObj.put("content", msg ?: file)
        messageObj.put("type", type)
        Log.e("addUser", "added")
        Log.e("msgs", messageObj.toString())
        SocketConnection.addEvent("sendmessage", messageObj)

    }
    private val mAdapter = ChatAdapter()

    private var conv_id=0
    /**
     * Only set in addSocketConnection, so it stays 0 until onStart has run.
     */
    private var myId=0

    /**
     * Replaced by the response's message list in sendRequest, so later appends go into that list.
     */
    private  var allMsgs = mutableListOf<Message>()
    private fun connectSocket() {
        // The !! throws if SocketConnection holds no socket when onStart runs.
        val mSocket = SocketConnection.mSocket!!
        mSocket.connect().on("message") { os ->
            if (SocketConnection.mSocket!!.connected()) {
                Log.e("sig", os.toString())
                // Expects the first event argument to be a JSONObject; each id field must parse as
                // an Int, or toInt throws NumberFormatException.
                val jsonObject: JSONObject = os[0] as JSONObject
                Log.e("sig", jsonObject.toString())
                // Overwrites the current conversation id, so later sends use the conversation of
                // the last incoming message.
                conv_id = jsonObject.get("conversation_id").toString().toInt()
                val sender_id = jsonObject.get("sender_id").toString().toInt()
                val content = jsonObject.get("content").toString()
                val type = jsonObject.get("type").toString()
                val item = Message(
                    imageUrl = mData?.seconduser?.avatar,
                    date = "now",
                    seen = "true",
                    sender = "seconduser",
                    type = type,
                    to_user_id = sender_id,
                    content = content,
                    userName =mData?.seconduser?.name )
                // The listener is not on the main thread, so the list, adapter and scroll work are
                // posted through runOnUiThread.
                runOnUiThread {
                    allMsgs.add(item)

                    mAdapter.swapData(allMsgs)
                    recycler_msg.scrollToPosition(allMsgs.lastIndex)
                }
            }
        }
    }

    private fun sendRequest() {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient.chat( conv_id.toString(),Constant.bearer + mSharedPrefManager.userData.token,mLanguagePrefManager.
        appLanguage!!
        ).enqueue(object : Callback<ChatModel> {
            override fun onFailure(call: Call<ChatModel>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.makeToast(mContext, getString(R.string.connection_error))
                Log.e("error", t.message.toString())
            }

            override fun onResponse(call: Call<ChatModel>, response: Response<ChatModel>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    // After a logout, or any exception here such as a null body, the isValue check
                    // below is skipped.
                    try {
                        // Any user_status other than "active", for example "blocked", logs the
                        // user out, restarts at SplashActivity with a cleared task and ends this
                        // screen.
                        if(response.body()!!.user_status!="active"){
                            mSharedPrefManager.Logout()
                            mSharedPrefManager.loginStatus = false
                            val intent = Intent(
                                    applicationContext,
                                    SplashActivity::class.java
                            )
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                            startActivity(intent)
                            finish()
                            return
                        }

                    }catch (e:Exception){
                        return

                    }
                    // Reached only when the status check passed without an exception.
                    if (response.body()!!.isValue) {
                         mData=response.body()!!.data
                        // The response list becomes the backing list itself, so messages added
                        // later are appended to it.
                        allMsgs=mData?.messages as MutableList<Message>
                        mAdapter.swapData(allMsgs)
                        // Scrolls to the newest message, which is the last index; with 5 messages
                        // that is position 4.
                        recycler_msg.scrollToPosition(allMsgs.lastIndex)

                    }
                }
            }
        })
    }

    private fun setRec() {
        recycler_msg.layoutManager = LinearLayoutManager(this)
        recycler_msg.adapter=mAdapter

        recycler_msg.setHasFixedSize(true)
        recycler_msg.setItemViewCacheSize(20)
        recycler_msg.isDrawingCacheEnabled = true
        recycler_msg.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    }

    /**
     * The listener is registered in connectSocket before "adduser" is emitted, so the server's
     * replies to the join can be handled.
     */
    override fun onStart() {
        super.onStart()
        connectSocket()
        addSocketConnection()
    }

    override fun onStop() {
        // The order is: stop handling "message", tell the server the user left with "exitChat",
        // then close the connection.
        SocketConnection.cancelEvent("message");

        SocketConnection.addEvent("exitChat",JSONObject());
        SocketConnection.onClose();
        super.onStop()
    }
    private fun addSocketConnection(){
        // Read from the stored user data on each start, before it is sent as the client id.
        myId=mSharedPrefManager.userData.id
        val obj = JSONObject()
        obj.put("conversation",conv_id)
        obj.put("client",myId.toString())
        Log.e("addUser","added")
        SocketConnection.addEvent("adduser",obj)

    }
}
