/*
 * Collects the server addresses and endpoint paths used by RetroWeb, Services and
 * SocketConnection. The API, maps and socket base URLs can be overridden with JVM system
 * properties and otherwise use built-in defaults. The endpoint names are compile-time constants,
 * so Services can use them in annotations.
 */
package com.brareto.directcaptain.Network

object Urls {

    const val BASE_URL = "https://captain-backend.example"
    /**
     * If the captain.api property is set, its value replaces the whole default. Retrofit rejects a
     * base URL that does not end with a slash, so an override must keep the trailing slash.
     */
    val ENDPOINT: String = System.getProperty("captain.api", "$BASE_URL/api/")
    /**
     * The web view addresses build on BASE_URL and not on ENDPOINT, so they skip the /api/ path
     * and ignore the override.
     */
    const val CAPTAIN_SIGN_UP_WEB_VIEW = "$BASE_URL/captainSignupForm"
    const val CAPTAIN_GATE_WEB_VIEW = "$BASE_URL/captainPerformance/"
    const val PAYMENT_URL_WEB_VIEW = "$BASE_URL/payment"
    /**
     * The paths have no leading slash, so they resolve under ENDPOINT's /api/ path; a leading
     * slash would resolve from the host root instead.
     */
    const val SIGN_IN = "captainSignIn"

    const val APPLY_ORDER = "CaptainApplyBid"
    const val FINISH_ORDER_EXTERNAL = "CaptainFinishOrder"
    const val CAP_NEAR_ORDER = "CaptainNearOrders"
    const val RATE_USER = "ratingUser"
    const val FINISH_ORDER = "CaptainFinishSimpleOrder"
    const val WAY_TO_CLIENT = "CaptainInWayToOrderClient"
    const val START_JOURNEY = "CaptainStartJourney"
    const val ACCEPT_ORDER = "CaptainAcceptOrder"
    const val WITHDRAW_ORDER = "CaptainWithdrawOrder"
    const val ARRIVE_TO_CLIENT = "CaptainArrivedToOrderClient"
    const val CONFIRM_FINISH_ORDER = "CaptainConfirmFinishSimpleOrder"
    const val CHAT = "conversation"
    const val UPDATE_LOCAL = "updateUserlocale"
    const val CHOOSE_CAR = "chooseCaptainCar"
    const val ORDER_DETAILS = "orderDetails"
    const val CHANGE_AVAILABLE = "changeAvailable"
    const val CAP_CARS = "captainCars"
    const val LOG_OUT = "logout"
    const val FORGET_PASSWORD = "forgetPassword"
    const val REST_PASSWORD = "resetPassword"
    const val PROFILE = "myProfile"
    const val NOTIFICATIONS = "getNotifications"
    const val ADD_CHARGE_CARD = "addChargeCard"
    /**
     * This path carries its own query string, and Retrofit appends the Query arguments of getRouts
     * after it. It is meant to resolve against MAPURL.
     */
    const val ROUTES = "maps/api/directions/json?sensor=true"
    val MAPURL: String = System.getProperty("captain.maps", "https://maps.googleapis.com/")
    /**
     * Unlike the API URL, this one names an explicit port and is read only by SocketConnection.
     */
    val SOCKET_LINK: String = System.getProperty("captain.socket", "https://captain-backend.example:4623")

}
