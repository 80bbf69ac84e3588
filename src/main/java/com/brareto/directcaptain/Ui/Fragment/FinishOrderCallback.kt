/*
 * Handles the server reply to finishing an order for HomeFragment. The progress bar is hidden on
 * every outcome. A successful HTTP reply whose user status is not "active" logs the captain out
 * and relaunches SplashActivity. Otherwise isValue decides between closing the order and opening
 * the rating dialog, or only showing the server message.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import com.brareto.directcaptain.Models.FinishOrderModel
import com.brareto.directcaptain.Models.base_order_trip.BaseOrderModel
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FinishOrderCallback(private val homeFragment: HomeFragment, private val dialog: Dialog, private val finishOrderModel: FinishOrderModel) : Callback<BaseOrderModel> {
    /**
     * A network failure is reported through CommonUtil.handleException and leaves the finish
     * dialog open.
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

                // Any status other than "active" clears the saved login, and the return skips the
                // order result entirely.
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
                // The shared socket order id is reset to 0 before the rating step, so code that
                // reads HomeFragment.orderId_Socket later sees no active order.
                HomeFragment.orderId_Socket = 0
                CommonUtil.makeToast(homeFragment.activity, response.body()!!.msg)

                dialog.dismiss()
                // Dismissing a Dialog hides it without discarding its views, so the collected
                // amount can still be read from its EditText and passed with the model to the
                // rating dialog.
                homeFragment.dialogRateUserAndFinishOrder(finishOrderModel, dialog.findViewById<EditText>(R.id.txt_collectedAmount).text.toString())
            } else {
                CommonUtil.makeToast(homeFragment.activity, response.body()!!.msg)
            }
        }

    }

}
