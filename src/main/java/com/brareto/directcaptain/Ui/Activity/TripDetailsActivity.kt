/*
 * Shows the details of one order, which it loads from the server, and lets the driver call or chat
 * with the other party. initializeComponents runs init first, which reads the order and
 * conversation ids from the intent extras and wires the close and call buttons. It then calls
 * getTripDetails, which sends the request asynchronously, and setActions, which wires the chat
 * button. The response callback fills the views and sets phoneNumber, which the call button reads
 * later. It also restarts the app at SplashActivity when the user is no longer active. The
 * destination label comes from getFeatureName, which reverse-geocodes the end coordinates and
 * falls back to the server's end address.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.view.View

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.OrderDetailsModel
import com.brareto.directcaptain.Models.OrderDetailsResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_trip_details.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TripDetailsActivity : ParentActivity(){
    /**
     * Set in init from the "id" extra, defaulting to 0 when the extra is absent, so it is non-null
     * by the time getTripDetails unwraps it.
     */
    var orderId: Int? = null
    /**
     * Stays empty until a successful response arrives, so pressing call before then does nothing.
     */
    var phoneNumber = ""
    /**
     * Forwarded unchanged to ChatActivity as "conv_id"; defaults to 0 when the launching intent
     * has no such extra.
     */
    var convId: Int? = 0
    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideDown(mContext)
    }
    override val layoutResource: Int get() {
        return R.layout.activity_trip_details
    }

    override val isEnableToolbar: Boolean get() {
        return false
    }

    override val isEnableBack: Boolean get() {
        return false
    }

    override val isFullScreen: Boolean get() {
        return false
    }

    override val isRecycle: Boolean get() {
        return false
    }

    override fun hideInputType(): Boolean {
        return true
    }


    /**
     * Order matters: getTripDetails unwraps orderId with !!, so init must run first or the request
     * would throw.
     */
    override fun initializeComponents() {
        init()
        getTripDetails()
        setActions()
    }

    private fun setActions() {
        chat_iv.setOnClickListener {
            val intent = Intent(applicationContext,ChatActivity::class.java)
            intent.putExtra("conv_id", convId)
            startActivity(intent)
        }
    }

    private fun init() {
        butt_close.setOnClickListener {
            onBackPressed()
            MyAnimations.animateSlideDown(mContext)
        }
        orderId=intent.getIntExtra("id",0)
        convId=intent.getIntExtra("conv_id",0)
        butt_call.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            if (phoneNumber != ""){
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
            }
        }
    }
    private fun getTripDetails() {
        showMyProgressBar()
        // The token gets the bearer prefix, and the stored language and latitude/longitude are
        // sent with the order id; each !! throws if that preference is null.
        RetroWeb.getClient.orderDetails(Constant.bearer + mSharedPrefManager.userData.token,mLanguagePrefManager.appLanguage!!,orderId!!,mSharedPrefManager.userLat!!,mSharedPrefManager.userLng!!)
            .enqueue(object : Callback<OrderDetailsResponse> {
                override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                    hideMyProgressBar()
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<OrderDetailsResponse>,
                    response: Response<OrderDetailsResponse>
                ) {
                    hideMyProgressBar()
                    // A non-2xx response shows the generic connection error rather than any server
                    // message.
                    if (response.isSuccessful) {
                        // Any exception raised while checking the status is swallowed, and the
                        // code goes on to render the order.
                        try {
                            // Any status other than "active" clears the session and restarts at
                            // the splash screen with a cleared task stack; the return stops the
                            // order from being rendered.
                            if (response.body()!!.user_status != "active") {
                                mSharedPrefManager.Logout()
                                mSharedPrefManager.loginStatus = false
                                val intent1 = Intent(
                                    applicationContext,
                                    SplashActivity::class.java
                                )
                                intent1.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                )
                                startActivity(intent1)
                                finish()
                                return
                            }
                        } catch (e: Exception) {
                        }

                        if (response.body()!!.isValue) {
                            val orderDetailsModel:OrderDetailsModel = response.body()!!.data
                            // External orders use user_phone; every other source uses clientPhone.
                            phoneNumber = if (orderDetailsModel.order_src != "external"){
                                orderDetailsModel.clientPhone
                            }else{
                                orderDetailsModel.user_phone
                            }
                            // The first client's name is shown when the clients list is non-empty;
                            // otherwise user_name is shown.
                            if (!orderDetailsModel.clients.isEmpty()){
                                txt_name.text = orderDetailsModel.clients[0].name
                            }else{
                                txt_name.text = orderDetailsModel.user_name
                            }
                            // Without a client there is no rating to show, so the rating bar is
                            // hidden.
                            if (!orderDetailsModel.clients.isEmpty()){
                                userRating.rating = orderDetailsModel.clients[0].rate
                            }else{
                                userRating.visibility = View.GONE
                            }
                            // Only "cash" and "stc" get their own labels; any other value,
                            // including an unknown one, is shown as electronic payment.
                            when (orderDetailsModel.paymentType) {
                                "cash" -> {
                                    txt_payType.text = getString(R.string.cash)
                                }
                                "stc" -> {
                                    txt_payType.text = getString(R.string.stc_payment)
                                }
                                else -> {
                                    txt_payType.text = getString(R.string.electronic_payment)
                                }
                            }
                            // External orders show the server's package_type text as is; other
                            // orders get "food" or, for any other order_type, the trip label.
                            if (orderDetailsModel.order_src == "external"){
                                tv_trip_type.text = orderDetailsModel.package_type
                            }else{
                                if (orderDetailsModel.order_type == "food") {
                                    tv_trip_type.text = getString(R.string.food)
                                } else {
                                    tv_trip_type.text = getString(R.string.trip)
                                }
                            }

                            // The restaurant section shows for every order_type except "trip", so
                            // a "food" order shows its place icon and name.
                            if (orderDetailsModel.order_type == "trip"){
                                rest_lay.visibility= View.GONE
                            }else{
                                rest_lay.visibility= View.VISIBLE
                            }
                            Picasso.get().load(orderDetailsModel.icon).into(iv_rest)
                            tv_restaurant.text = orderDetailsModel.place_name
                            txt_tripArrive.text = getFeatureName(converter(orderDetailsModel.endLat.toDouble(), orderDetailsModel.endLong.toDouble()), orderDetailsModel.endAddress)

                            start_address.text = orderDetailsModel.startAddress
                            // An empty end address means the customer has not chosen a destination
                            // yet, so a placeholder is shown.
                            if (orderDetailsModel.endAddress.isEmpty()){
                                end_address.text = getString(R.string.destination_will_determined_by_customer)
                            }else{
                                end_address.text = orderDetailsModel.endAddress
                            }
                            // Empty notes are replaced by a localized "no notes" string so the
                            // field is never blank.
                            if (orderDetailsModel.notes != ""){
                                txt_notes.text = orderDetailsModel.notes
                            }else{
                                txt_notes.text = getString(R.string.no_notes)
                            }

                        } else {
                            // The server answered but isValue is false, so its own msg is shown.
                            CommonUtil.showSnackBar(
                                mContext,
                                main_layout,
                                response.body()!!.msg!!,
                                R.color.colorPrimary,
                                R.color.colorRed
                            )
                        }
                    } else {
                        CommonUtil.showSnackBar(
                            mContext,
                            main_layout,
                            getString(R.string.connection_error),
                            R.color.colorPrimary,
                            R.color.colorRed
                        )
                    }
                }
            })
    }
    fun converter(lat:Double, lng:Double):LatLng{
       return LatLng(lat,lng )
    }
    /**
     * Starts from endAddress as the fallback. If the geocoder returns an address, its locality
     * replaces it, or its subAdminArea when the locality is null or empty. For example, a locality
     * of "" with a subAdminArea of "X" gives "X", and no geocoder result gives endAddress. Any
     * exception while reading the address keeps the fallback.
     */
    fun getFeatureName(location: LatLng,endAddress:String): String? {
        var featureName:String? = endAddress
        val addresses: List<Address>? = getGeoCoderAddress(location)
        if (addresses != null && !addresses.isEmpty()){
            try {
                val address: Address = addresses.get(0)
                featureName =
                if (address.getLocality() == null || address.getLocality()
                        .isEmpty()
                )
                    address.getSubAdminArea()
            else address.getLocality()
            }catch (e:Exception){

            }


        }
        return featureName
    }
    /**
     * Asks the platform Geocoder for at most one address in the device's default locale. It
     * returns null for a null location or when the lookup throws IOException, and callers treat
     * null like an empty result.
     */
    private fun getGeoCoderAddress(location: LatLng?): List<Address>? {
        if (location != null) {
            val geocoder = Geocoder(this, Locale.getDefault())
            try {
                return geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,  /* maxResults= */1
                )
            } catch (ignored: IOException) {
                // Ignore the error.
            }
        }
        return null
    }


}
