package com.brareto.directcaptain.Uitls

object Constant {
    // Not "MyPref": LanguagePrefManager keeps the language there, and Logout clears this file.
    const val SHARED_PREF_NAME = "CaptainPref"
    const val LOGIN_STATUS = "login_status"
    const val AVAILABLE = "available"
    const val DEVICE_ID = "device_id"
    const val DEVICE_UNIQUE_ID = "device_unique_id"
    const val USERLAT = "user_lat"
    const val USERLNG = "user_lng"
    const val NOTIFICATION = "notification"
    const val USER = "user"
    const val bearer = "Bearer "
    const val DEVICE_TYPE = "android"
}
