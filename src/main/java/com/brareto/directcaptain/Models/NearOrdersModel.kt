/*
 * Holds the status payload that Gson fills from JSON, mapping snake_case keys to camelCase
 * properties through SerializedName annotations.
 */
package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

/**
 * Rush-hour times and percentages are kept as strings, as received; num_notifications has no
 * annotation, so its JSON key is the property name itself, and it alone declares a default of 0.
 */
data class NearOrdersModel (

    var balance:String,
    @SerializedName("captain_have_order")
    var captainHaveOrder:Boolean,
    @SerializedName("captain_status")
    var captainStatus:String,
    @SerializedName("current_order_id")
    var currentOrderId :String,
    @SerializedName("first_rush_hour")
    var firstRushHour:String,
    @SerializedName("first_rush_hour_percentage")
    var firstRushHourPercentage:String,
    @SerializedName("rush_hour")
    var rushHour:Boolean,
    @SerializedName("rush_hour_percentage")
    var rushHourPercentage:String,
    @SerializedName("second_rush_hour")
    var secondRushHour:String,
    @SerializedName("third_rush_hour")
    var thirdRushHour:String,
    @SerializedName("third_rush_hour_percentage")
    var thirdRushHourPercentage:String,
    var num_notifications:Int=0


    )
