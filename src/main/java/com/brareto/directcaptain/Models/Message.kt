package com.brareto.directcaptain.Models

/**
 * All parameters have defaults, so Gson keeps them for absent keys.
 */
data class Message(
    val avatar: String? = "",
    val content: String? = "",
    val date: String? = "",
    val seen: String? = "",
    val sender: String? = "",
    val type: String? = "",
    val user_id: Int? = 0,
    val username: String? = ""
)
