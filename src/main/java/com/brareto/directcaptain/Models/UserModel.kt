package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

/**
 * The signed-in captain, stored in the preferences as JSON. available is "true" or "false".
 */
data class UserModel(
    var token: String? = null,
    var id: Int = 0,
    @SerializedName("time_zone")
    var timeZone: String? = null,
    var googlekey: String? = null,
    var available: String? = null,
    var name: String? = null,
    var phone: String? = null
)
