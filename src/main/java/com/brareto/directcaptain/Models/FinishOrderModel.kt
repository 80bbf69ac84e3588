/*
 * Holds a finished order's client, route endpoints with coordinates, distance, period, price and
 * the app/captain percentage split, as parsed by Gson from JSON.
 */
package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

data class FinishOrderModel(
    @SerializedName("app_percentage")
    var appPercentage: String,
    var avatar: String,
    @SerializedName("captain_percentage")
    var captainPercentage: String,
    @SerializedName("client_id")
    var clientId: Int,
    var distance: String,
    @SerializedName("end_address")
    var endAddress: String,
    @SerializedName("end_lat")
    var endLat: String,
    @SerializedName("end_long")
    var endLong: String,
    var name: String,
    @SerializedName("order_id")
    var orderId: Int,
    @SerializedName("payment_type")
    var paymentType: String,
    var period: String,
    var price: String,
    @SerializedName("required_price")
    var requiredPrice: String,
    @SerializedName("start_address")
    var startAddress: String,
    @SerializedName("start_lat")
    var startLat: String,
    @SerializedName("start_long")
    var startLong: String

)
