/*
 * Coordinates sent with captain id, time zone and order id, under the snake_case names as written.
 */
package com.brareto.directcaptain.Models

data class UserSocketModel(
    val lat: Double,
    val lng: Double,
    val captain_id: Int,
    val time_zone: String?,
    val order_id: Int
)
