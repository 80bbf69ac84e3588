/*
 * Pairs a nullable numeric id with nullable reason text.
 */
package com.brareto.directcaptain.Models

data class Reason(
    val id: Int?,
    val reason: String?
)
