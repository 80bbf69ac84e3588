package com.brareto.directcaptain.Models.route_model

/**
 * The Google Directions reply: routes[].legs[].steps[].polyline.points.
 */
data class MyRouteModel(
    val routes: List<Routes> = emptyList()
)
