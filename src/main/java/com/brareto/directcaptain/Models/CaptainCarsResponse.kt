/*
 * API reply whose data holds the captain's cars, an empty list by default.
 */
package com.brareto.directcaptain.Models

data class CaptainCarsResponse(
    var data: CaptainCars = CaptainCars()
) : BaseResponse()

data class CaptainCars(
    var cars: ArrayList<CarModel> = ArrayList()
)
