/*
 * Handles the server reply to starting a trip for HomeFragment. It hides the progress bar, runs
 * the same account-status check and logout as the other order callbacks, and then acts on isValue.
 * On success it stops the countdown, closes the dialog, marks the destination and opens the
 * navigation and finish panels. It also wires the buttons for trip details, finishing the order
 * and opening Google Maps. The finish button decides between three finish flows using the order
 * passed to the constructor.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.brareto.directcaptain.Models.OrderDetailsModel
import com.brareto.directcaptain.Models.base_order_trip.BaseOrderModel
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.TripDetailsActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.MyAnimations
import com.google.android.gms.maps.model.LatLng
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StartOrderConfirmCallback(
    private val homeFragment: HomeFragment,
    private val dialog: Dialog,
    private val orderDetailsModel: OrderDetailsModel
) : Callback<BaseOrderModel> {
    /**
     * A network failure is reported and the start dialog stays open.
     */
    override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
        homeFragment.hideMyProgressBar()
        CommonUtil.handleException(homeFragment.activity!!, t)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<BaseOrderModel>, response: Response<BaseOrderModel>) {
        homeFragment.hideMyProgressBar()
        if (response.isSuccessful) {
            try {

                // Only the status "active" lets the reply go on to the isValue check, and any
                // other status logs out and relaunches SplashActivity.
                if (response.body()!!.user_status.equals("active")) {
                } else {
                    homeFragment.mSharedPrefManager!!.Logout()
                    homeFragment.mSharedPrefManager!!.loginStatus = false

                    val intent = Intent(homeFragment.requireContext(), SplashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    homeFragment.startActivity(intent)
                    return
                }
            } catch (e: Exception) {
                return
            }

            if (response.body()!!.isValue) {
                //Success
                homeFragment.myCountDown?.cancel()
                CommonUtil.makeToast(homeFragment.activity!!, response.body()!!.msg)

                dialog.dismiss()

                // displaying marker of arrive location
                val endLatLng = LatLng(
                    orderDetailsModel.endLat.toDouble(),
                    orderDetailsModel.endLong.toDouble()
                )
                // The destination marker first shows expectedPeriod as its text, and the finish
                // button later replaces that text with the "arrive" string.
                homeFragment.placeMarkerOnMap(endLatLng,orderDetailsModel.expectedPeriod)

                // The navigation strip slides in from the top and shows the order's end address in
                // txt_endAddressGoogle.
                MyAnimations.openViewWithAnimation(
                    homeFragment.activity!!,
                    homeFragment.view!!.findViewById<LinearLayout>(R.id.layout_startNavigation),
                    R.anim.enter_from_up
                )//animation of layout
                homeFragment.view!!.findViewById<TextView>(R.id.txt_endAddressGoogle).text =
                    orderDetailsModel.endAddress //setting end address


                MyAnimations.openViewWithAnimation(
                    homeFragment.activity!!,
                    homeFragment.view!!.findViewById<LinearLayout>(R.id.layout_finishOrder),
                    R.anim.slide_up_dialog
                )
                // The finish panel is also set to VISIBLE directly, and the finish button sets it
                // back to GONE.
                homeFragment.view!!.findViewById<LinearLayout>(R.id.layout_finishOrder).visibility =
                    View.VISIBLE
                // setOnClickListener replaces any earlier listener, so starting several trips does
                // not stack click handlers.
                homeFragment.view!!.findViewById<ImageButton>(R.id.butt_orderDetails)
                    .setOnClickListener {
                        val intent =
                            Intent(homeFragment.activity, TripDetailsActivity::class.java)
                        intent.putExtra("conv_id", homeFragment.convId)
                        // orderId_Socket is read when the button is clicked, not when this reply
                        // arrives, so after FinishOrderCallback resets it the extra carries 0.
                        intent.putExtra("id", HomeFragment.orderId_Socket)
                        homeFragment.startActivity(intent)
                    }
                // The order source is checked before the order type, so an order with order_src
                // "external" and order_type "food" goes to sendRequestFinishExternalOrder. Only
                // non-external food orders finish at once through sendRequestFinishOrder, and all
                // others first go through dialogForConfirmFinishOrder.
                homeFragment.view!!.findViewById<Button>(R.id.butt_finishOrder)
                    .setOnClickListener {
                        //buttFinishOrder
                        homeFragment.view!!.findViewById<LinearLayout>(R.id.layout_finishOrder).visibility =
                            View.GONE

                        val markerText = homeFragment.getString(R.string.arrive)
                        homeFragment.placeMarkerOnMap(endLatLng,markerText)
                        when {
                            orderDetailsModel.order_src == "external" -> {
                                // The dialog passed here is the start dialog that was already
                                // dismissed above.
                                homeFragment.sendRequestFinishExternalOrder(orderDetailsModel, dialog)
                            }
                            orderDetailsModel.order_type == "food" -> {
                                homeFragment.sendRequestFinishOrder(orderDetailsModel)
                            }
                            else -> {
                                homeFragment.dialogForConfirmFinishOrder(orderDetailsModel)
                            }
                        }
                    }
                // Opens Google Maps at the order's end point and labels it with the end address.
                homeFragment.view!!.findViewById<LinearLayout>(R.id.butt_startGoogle)
                    .setOnClickListener {
                        homeFragment.goToGoogleMap(
                            orderDetailsModel.endLat.toDouble(),
                            orderDetailsModel.endLong.toDouble(),
                            orderDetailsModel.endAddress
                        )
                    }

            } else {
                // When isValue is false, the server message is shown and the panels and listeners
                // stay as they were.
                CommonUtil.makeToast(homeFragment.activity!!, response.body()!!.msg)
            }
        }


    }

}
