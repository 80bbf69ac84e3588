/*
 * Handles the server reply to a captain's arrival confirmation for HomeFragment. Every reply and
 * every network failure first hides the progress bar. A successful HTTP reply is checked for the
 * account status: any status other than "active" logs the captain out and restarts at
 * SplashActivity. Otherwise the body's isValue flag decides whether to move on to the start-order
 * step or only show the server message. The dialog and order passed in are used to close the
 * arrival dialog and to hand the same order to the next step.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.brareto.directcaptain.Models.OrderDetailsModel
import com.brareto.directcaptain.Models.base_order_trip.BaseOrderModel
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArrivalConfirmCallback(
    private val homeFragment: HomeFragment,
    private val dialog: Dialog,
    private val orderDetailsModel: OrderDetailsModel
) : Callback<BaseOrderModel> {
    /**
     * A network or conversion failure is reported through CommonUtil.handleException and leaves
     * the arrival dialog open.
     */
    override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
        homeFragment.hideMyProgressBar()
        CommonUtil.handleException(homeFragment.activity!!, t)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<BaseOrderModel>, response: Response<BaseOrderModel>) {
        homeFragment.hideMyProgressBar()
        // A non-2xx reply only hides the progress bar and shows nothing.
        if (response.isSuccessful) {
            try {

                // The account check runs before the order result, and the return means a
                // logged-out captain never reaches the isValue branch.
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

            if (response.body()!!.isValue)//Success
            {
                CommonUtil.makeToast(homeFragment.activity!!, response.body()!!.msg)

                // The dialog is dismissed first, then the after-accept layout is shown, and then
                // dialogForStartOrder opens the next dialog with the same order.
                dialog.dismiss()
                homeFragment.requireView().findViewById<LinearLayout>(R.id.layout_afterAccept).visibility = View.VISIBLE
                homeFragment.dialogForStartOrder(orderDetailsModel)
            } else {
                CommonUtil.makeToast(homeFragment.activity!!, response.body()!!.msg)
            }
        }

    }

}
