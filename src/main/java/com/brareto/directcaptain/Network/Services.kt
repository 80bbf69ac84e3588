/*
 * Declares every HTTP call the captain app makes, as a Retrofit interface that RetroWeb turns into
 * a working client. Most methods send the Authorization and lang headers and return Call, which
 * sends nothing until the caller runs execute or enqueue. Methods marked FormUrlEncoded put their
 * Field values in a form body, while the others put their arguments in the URL query string even
 * though they use POST. Each path is a relative name from Urls, so it resolves against the base
 * URL of the client that created this interface.
 */
package com.brareto.directcaptain.Network

import com.brareto.directcaptain.Models.BaseResponse
import com.brareto.directcaptain.Models.CaptainCarsResponse
import com.brareto.directcaptain.Models.ChangeAvailableResponse
import com.brareto.directcaptain.Models.ChatModel
import com.brareto.directcaptain.Models.ChooseCarResponse
import com.brareto.directcaptain.Models.FinishOrderResponse
import com.brareto.directcaptain.Models.NearOrdersResponse
import com.brareto.directcaptain.Models.OrderDetailsResponse
import com.brareto.directcaptain.Models.SigninResponse
import com.brareto.directcaptain.Models.UpdateUserLocalResponse
import com.brareto.directcaptain.Models.base_order_trip.BaseOrderModel
import com.brareto.directcaptain.Models.notifications_model.SystemModel
import com.brareto.directcaptain.Models.reset_model.ResetModel
import com.brareto.directcaptain.Models.route_model.MyRouteModel
import com.brareto.directcaptain.Uitls.Util
import io.reactivex.Flowable
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The same interface serves both RetroWeb clients, so a path only reaches the right server when
 * called through the matching client.
 */
interface Services {
    /**
     * The price is sent as the string the caller passes, with no formatting here.
     */
    @FormUrlEncoded
    @POST(Urls.APPLY_ORDER)
    fun applyOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int,
        @Field("price") price : String
          ): Call<BaseOrderModel>

    /**
     * This method and those down to startJourney take just an order id and move one order through
     * its steps, each returning the BaseOrderModel for that order.
     */
    @FormUrlEncoded
    @POST(Urls.WAY_TO_CLIENT)
    fun wayToClient(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int
          ): Call<BaseOrderModel>

    @FormUrlEncoded
    @POST(Urls.WITHDRAW_ORDER)
    fun withdrawOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int
          ): Call<BaseOrderModel>

    @FormUrlEncoded
    @POST(Urls.ARRIVE_TO_CLIENT)
    fun arriveToClient(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int
          ): Call<BaseOrderModel>

    @FormUrlEncoded
    @POST(Urls.ACCEPT_ORDER)
    fun acceptOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int
          ): Call<BaseOrderModel>
    /**
     * The lng argument is sent under the form key long, as in the other location calls.
     */
    @FormUrlEncoded
    @POST(Urls.FINISH_ORDER)
    fun finishOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int,
        @Field("lat") lat : Double,
        @Field("long") lng : Double
          ): Call<FinishOrderResponse>

    /**
     * Takes the same arguments as finishOrder but posts to a separate endpoint for external
     * orders.
     */
    @FormUrlEncoded
    @POST(Urls.FINISH_ORDER_EXTERNAL)
    fun finishExternalOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int,
        @Field("lat") lat : Double,
        @Field("long") lng : Double
          ): Call<FinishOrderResponse>

    /**
     * Without FormUrlEncoded, the order id and the amount string go in the query string, not in a
     * body.
     */
    @POST(Urls.CONFIRM_FINISH_ORDER)
    fun confirmFinishOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Query("order_id") order_id : Int,
        @Query("amount") amount : String
          ): Call<BaseOrderModel>

    @FormUrlEncoded
    @POST(Urls.START_JOURNEY)
    fun startJourney(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("order_id") order_id : Int
          ): Call<BaseOrderModel>

    /**
     * is_client is sent as true or false.
     */
    @FormUrlEncoded
    @POST(Urls.RATE_USER)
    fun rateClient(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("user_id") user_id : Int,
        @Field("rating") rating : Float,
        @Field("is_client") is_client : Boolean
          ): Call<BaseResponse>

    /**
     * Sends the captain's current coordinates, and the reply lists orders near that point.
     */
    @FormUrlEncoded
    @POST(Urls.CAP_NEAR_ORDER)
    fun captainNearOrder(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("lat") lat : Double,
        @Field("long") lng : Double
          ): Call<NearOrdersResponse>


    /**
     * The conversation id is sent as a query parameter, and the chat is returned as a ChatModel.
     */
    @POST(Urls.CHAT)
    fun chat(
        @Query("conversation_id") conversation_id: String,
        @Header("Authorization") token: String,
        @Header("lang") lang: String
          ): Call<ChatModel>
    @FormUrlEncoded
    @POST(Urls.UPDATE_LOCAL)
    fun updateUserLocal(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("lat") lat : Double,
        @Field("long") lng : Double
          ): Call<UpdateUserLocalResponse>
    /**
     * Sends the id of one of the captain's cars, which can be taken from getCaptainsCar.
     */
    @FormUrlEncoded
    @POST(Urls.CHOOSE_CAR)
    fun chooseCar(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("car_id") carId : Int
          ): Call<ChooseCarResponse>

    /**
     * The coordinates travel in the query string along with the order id.
     */
    @POST(Urls.ORDER_DETAILS)
    fun orderDetails(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Query("order_id") orderId : Int,
        @Query("lat") lat : Double,
        @Query("long") lng : Double
          ): Call<OrderDetailsResponse>
    /**
     * Has no arguments besides the headers, so the server decides the new availability state.
     */
    @POST(Urls.CHANGE_AVAILABLE)
    fun changeAvailable(
        @Header("Authorization") token: String,
        @Header("lang") lang: String
          ): Call<ChangeAvailableResponse>
    @POST(Urls.CAP_CARS)
    fun getCaptainsCar(
        @Header("Authorization") token: String,
        @Header("lang") lang: String
          ): Call<CaptainCarsResponse>

    /**
     * Sign-in sends no Authorization header, because the token is what this call returns. When
     * uuid is null, Retrofit leaves that field out of the form.
     */
    @FormUrlEncoded
    @POST(Urls.SIGN_IN)
    fun signIn(@Header("lang") lang: String,
               @Field("phone") phone: String,
               @Field("password") password: String,
               @Field("device_id") device_id: String,
               @Field("device_type") device_type: String,
               @Field("uuid") uuid: String?): Call<SigninResponse>
    /**
     * Sends the device id along with the token when logging out.
     */
    @FormUrlEncoded
    @POST(Urls.LOG_OUT)
    fun logout(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Field("device_id")device_id: String): Call<BaseResponse>

    /**
     * Takes only the phone number and returns a SigninResponse.
     */
    @FormUrlEncoded
    @POST(Urls.FORGET_PASSWORD)
    fun forgetPass(@Header("lang") lang: String,
                   @Field("phone") phone: String): Call<SigninResponse>

    /**
     * Parameter order does not matter to Retrofit: the code and password go in the form body and
     * the two headers are added separately.
     */
    @FormUrlEncoded
    @POST(Urls.REST_PASSWORD)
    fun resetPass(@Field("code") code: String,
                   @Field("password") password: String,
                  @Header("Authorization") token: String,
                  @Header("lang") lang: String
          ): Call<SigninResponse>
    @POST(Urls.PROFILE)
    fun getMyProfile(
        @Header("Authorization") token: String,
        @Header("lang") lang: String
          ): Call<SigninResponse>
    /**
     * Returning Flowable of Response passes HTTP error statuses to the subscriber as a Response
     * instead of as an error signal. Callers may omit lang, and Util.language is then used.
     */
    @POST(Urls.NOTIFICATIONS)
    fun getNotifications(
        @Query("page") page: String,
        @Header("Authorization") token: String,
        @Header("lang") lang: String = Util.language
          ): Flowable<Response<SystemModel>>
    /**
     * The charge card code is sent in the query string.
     */
    @POST(Urls.ADD_CHARGE_CARD)
    fun recharge(
        @Header("Authorization") token: String,
        @Header("lang") lang: String,
        @Query("code") code: String): Call<BaseResponse>



    /*|----------------------- location retrofit --------------*/
    @POST(Urls.ROUTES)
    fun getRouts(
        @Query("origin") origin: String?,
        @Query("destination") destination: String?,
        @Query("key") key: String?, ): Observable<MyRouteModel>

    /**
     * This path is a literal string rather than a Urls constant. lang defaults to Util.language
     * here too.
     */
    @POST("deleteNotification")
    fun delete_notif(
        @Query("id") notification_id: Int,
        @Header("Authorization") token: String,
        @Header("lang") lang:String = Util.language): Observable<ResetModel>

}
