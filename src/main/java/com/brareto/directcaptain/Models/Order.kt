/*
 * Holds an order's id, start and end addresses, string coordinates and time zone, all nullable.
 */
package com.brareto.directcaptain.Models

data class Order(
    val end_address: String?,
    val end_lat: String?,
    val end_long: String?,
    val id: Int?,
    val start_address: String?,
    val start_lat: String?,
    val start_long: String?,
    val time_zone: String?
)
