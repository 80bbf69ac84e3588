package com.brareto.directcaptain.Models

/**
 * The captain's availability after a change, "true" or "false".
 */
data class UpdateUserLocalModel(
    var available: String = ""
)
