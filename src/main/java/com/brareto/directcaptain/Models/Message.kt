/*
 * Chat message parsed by Gson, where the avatar, user_id and username keys map onto renamed
 * properties.
 */
package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, with a default of an empty string or zero.
 */
data class Message(
    @SerializedName("avatar") val imageUrl: String? = "",
    val content: String? = "",
    val date: String? = "",
    val seen: String? = "",
    val sender: String? = "",
    val type: String? = "",
    @SerializedName("user_id") val to_user_id: Int? = 0,
    @SerializedName("username") val userName: String? = ""
)
