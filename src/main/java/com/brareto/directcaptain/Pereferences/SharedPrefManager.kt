/*
 * Keeps the driver's session state in one private preferences file: login flag, availability,
 * device ids, last location, notification flag and the user as JSON. Every setter writes through
 * the single editor made at construction. Most setters commit synchronously, while userData and
 * Logout use apply. PhoneActivity calls Logout and then sets loginStatus, and because both go
 * through this shared editor, the clear runs before the new flag is written.
 */
package com.brareto.directcaptain.Pereferences

import android.content.Context
import android.content.SharedPreferences

import com.brareto.directcaptain.Models.UserModel
import com.brareto.directcaptain.Uitls.Constant
import com.google.gson.Gson

class SharedPrefManager (mContext: Context) {


    var mSharedPreferences: SharedPreferences = mContext.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE)
    /**
     * This editor is shared by all setters. Puts from different setters therefore wait in one
     * pending batch until the next commit or apply writes them all.
     */
    var mEditor: SharedPreferences.Editor = mSharedPreferences.edit()

    companion object {
        private val deviceToken: String? = null
    }

    var loginStatus: Boolean
        get() = mSharedPreferences.getBoolean(Constant.LOGIN_STATUS, false)
        set(status) {
            mEditor.putBoolean(Constant.LOGIN_STATUS, status)
            mEditor.commit()
        }
    var userAvailable: String?
        get() = mSharedPreferences.getString(Constant.AVAILABLE,"")
        set(available) {
            mEditor.putString(Constant.AVAILABLE, available)
            mEditor.commit()
        }
    var deviceId: String?
        get() = mSharedPreferences.getString(Constant.DEVICE_ID, "")
        set(deviceId) {
            mEditor.putString(Constant.DEVICE_ID, deviceId)
            mEditor.commit()
        }
    var deviceUniqueId: String?
        get() = mSharedPreferences.getString(Constant.DEVICE_UNIQUE_ID, "")
        set(deviceId) {
            mEditor.putString(Constant.DEVICE_UNIQUE_ID, deviceId)
            mEditor.commit()
        }

    fun setUserLatLng(userLat: Double, userLng: Double) {
        mEditor.putString(Constant.USERLAT, userLat.toString())
        mEditor.putString(Constant.USERLNG, userLng.toString())
        mEditor.commit()
    }

    val userLat: Double?
        get() {
            // An unset value reads as "0.0", so a location that was never saved comes back as 0.0.
            val userLat = mSharedPreferences.getString(Constant.USERLAT, "0.0")
            return userLat!!.toDouble()
        }

    val userLng: Double?
        get() {
            val userLng = mSharedPreferences.getString(Constant.USERLNG, "0.0")
            return userLng!!.toDouble()
        }

    /**
     * Notifications count as on until a value is stored.
     */
    var notificationStatus: Boolean?
        get() = mSharedPreferences.getBoolean(Constant.NOTIFICATION, true)
        set(status) {
            // The setter requires a non-null status, because !! throws on null.
            mEditor.putBoolean(Constant.NOTIFICATION, status!!)
            mEditor.commit()
        }

    var userData: UserModel
        get() {
            val gson = Gson()
            // When the JSON is missing or empty, a new default UserModel is returned instead of
            // parsing.
            return if (mSharedPreferences.getString(Constant.USER, null) == null || mSharedPreferences.getString(
                    Constant.USER, null
                )!!.isEmpty()
            ) UserModel() else gson.fromJson(
                mSharedPreferences.getString(Constant.USER, null),
                UserModel::class.java
            )
        }
        set(userModel) {
            // The whole user is serialized to JSON and replaces any earlier value.
            mEditor.putString(Constant.USER, Gson().toJson(userModel))
            mEditor.apply()
        }


    fun Logout() {
        // Every key in this preferences file is removed, including the device ids, and apply
        // writes the change asynchronously.
        mEditor.clear()
        mEditor.apply()
    }


}
