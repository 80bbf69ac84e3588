package com.brareto.directcaptain.Uitls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

object PermissionUtils {
    const val LOCATION_SETTINGS_REQUEST = 100

    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Opens the system location settings; the result comes back to the activity with request
     * code 100 (MainActivity hands it on to the current fragment).
     */
    @Suppress("UNUSED_PARAMETER", "DEPRECATION")
    fun displayLocationSettingsRequest(context: Context?, activity: Activity?) {
        activity?.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST)
    }
}
