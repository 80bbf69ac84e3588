/*
 * One car. Gson reads the JSON key car_number into carNumber, and the other keys match the
 * property names.
 */
package com.brareto.directcaptain.Models

import com.google.gson.annotations.SerializedName

data class CarModel(
    var id: Int = 0,
    var brand: String? = null,
    var model: String = "",
    @SerializedName("car_number")
    var carNumber: String? = null
)
