package com.brareto.directcaptain.Models

/**
 * The other party of a conversation.
 */
data class Seconduser(
    val id: Int?,
    val avatar: String?,
    val name: String?
)
