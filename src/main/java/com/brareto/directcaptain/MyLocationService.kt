/*
 * BroadcastReceiver for location updates sent with the ACTION_PROCESS_UPDATE action. It takes the
 * first location from the result and passes it to the home fragment. If that call throws, it sets
 * HomeFragment.sendLocal to false and, for a logged-in user with an existing socket, sends the
 * position itself as an updatelocation event with the captain id and time zone.
 */
package com.brareto.directcaptain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brareto.directcaptain.Network.SocketConnection
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import org.json.JSONObject

class MyLocationService : BroadcastReceiver() {
    private lateinit var mSharedPrefManager:SharedPrefManager

    override fun onReceive(context: Context?, intent: Intent?) {
        // context!! throws if the broadcast arrives with a null context.
        mSharedPrefManager = SharedPrefManager(context!!)
        if (intent != null) {
            val action = intent.action
            if (ACTION_PROCESS_UPDATE == action) {
                // extractResult returns null when the intent carries no location result, and the
                // receiver then does nothing.
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    // Only the first of the delivered locations is used.
                    val location = result.locations[0]
                    try{
                        HomeFragment.getMainInstance().updateMyLatLng(location.latitude,location.longitude)
                    }catch (e:Exception)
                    {
                        // Home screen isn't available, so send the location over the socket instead
                        HomeFragment.sendLocal=false
                        if (mSharedPrefManager.loginStatus)
                        {
                            if (SocketConnection.mSocket!=null)
                            {
                                val messageJsonObject = JSONObject()
                                // Gson encodes each number to JSON text before it is put. For
                                // example, latitude 24.7 is sent as the string "24.7", not as a
                                // number. The time zone goes as it is.
                                messageJsonObject.put("lat", Gson().toJson(location.latitude))
                                messageJsonObject.put("lng", Gson().toJson(location.longitude))
                                messageJsonObject.put("captain_id", Gson().toJson(mSharedPrefManager.userData.id))
                                messageJsonObject.put("time_zone", mSharedPrefManager.userData.timeZone)
                                // connect() is called before every emit, even when the socket
                                // object already exists.
                                SocketConnection.connect()
                                SocketConnection.mSocket!!.emit("updatelocation", messageJsonObject)
                                Log.e("OnRecevreUserSocket",Gson().toJson(messageJsonObject))

                            }

                        }

                    }
                }
            }
        }
    }

    companion object {
        /**
         * onReceive ignores any intent whose action differs from this string.
         */
        val ACTION_PROCESS_UPDATE = "com.brareto.directcaptain.UPDATE_LOCATION"
    }
}
