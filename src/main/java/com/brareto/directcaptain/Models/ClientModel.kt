/*
 * Holds one client record tied to an order, filled by Gson from JSON; the SerializedName
 * annotations map snake_case keys such as client_start_lat onto camelCase properties, while
 * avatar, id, name, phone, rate and role match their JSON keys directly.
 */
package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

/**
 * Start and end latitudes and longitudes are kept as strings rather than numbers, so code that
 * plots or measures them must parse them first.
 */
data class ClientModel(var avatar: String,
                       @SerializedName("captain_status") var captainStatus: String,
                       @SerializedName("client_end_address") var clientEndAddress: String,
                       @SerializedName("client_end_lat") var clientEndLat: String,
                       @SerializedName("client_end_long") var clientEndLong: String,
                       @SerializedName("client_id") var clientId: Int,
                       @SerializedName("client_start_address") var clientStartAddress: String,
                       @SerializedName("client_start_lat") var clientStartLat: String,
                       @SerializedName("client_start_long") var clientStartLong: String,
                       @SerializedName("client_status") var clientStatus: String,
                       var id: Int, var name: String,
                       @SerializedName("order_id") var orderId: Int,
                       var phone: String,
                       var rate: Float,
                       var role: String)
