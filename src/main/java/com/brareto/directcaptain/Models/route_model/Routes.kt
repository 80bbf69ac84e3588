/*
 * The nested levels of a directions route, down to each step's encoded points string. Every level
 * defaults to empty.
 */
package com.brareto.directcaptain.Models.route_model

data class Routes(val legs: List<Leg> = emptyList())

data class Leg(val steps: List<Step> = emptyList())

data class Step(val polyline: Polyline = Polyline())

data class Polyline(val points: String = "")
