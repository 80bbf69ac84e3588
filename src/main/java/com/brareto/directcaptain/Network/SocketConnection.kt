/*
 * Holds one Socket.IO client for the whole process, created once from Urls.SOCKET_LINK. Callers
 * register listeners with onListen, send events with addEvent, remove listeners with cancelEvent,
 * and shut the socket down with onClose.
 */
package com.brareto.directcaptain.Network

import android.util.Log
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import java.net.URISyntaxException
import org.json.JSONObject

object SocketConnection {

    /**
     * Stays null if SOCKET_LINK cannot be parsed. Then connect and onClose do nothing, while the
     * other methods require a socket.
     */
    var mSocket: Socket? = null

    init {
        try {
            mSocket = IO.socket(Urls.SOCKET_LINK)
        } catch (e: URISyntaxException) {
            Log.e("error", e.message.toString())
        }
    }

    fun connect() {
        mSocket?.connect()
    }

    fun onListen(eventName: String, onConnect: (Boolean, Array<Any>) -> Unit) {
        // Connects on every call and then adds a listener for the event. The flag passed to the
        // callback is the socket's connection state at the moment the event arrives.
        mSocket!!.connect().on(eventName) { data ->
            if (mSocket!!.connected()) {
                    onConnect(true, data)
                } else {
                    onConnect(false, data)
                }
            }
    }


    fun onClose() {
        mSocket?.disconnect()
        mSocket?.close()
    }

    fun addEvent(eventName: String, jsonObject: JSONObject) {
        mSocket!!.emit(eventName, jsonObject)
    }


    fun cancelEvent(eventName: String) {
        // Removes all listeners for this event name, including every callback added through
        // onListen.
        mSocket!!.off(eventName)
    }
}
