/*
 * Settings screen offering a language switch and a logout. The language row opens
 * LanguageActivity. The logout row opens a dialog whose yes button calls the logout endpoint with
 * the bearer token, the app language and the stored device ID. A successful logout, or a reply
 * whose user_status is not "active", clears the saved session and restarts at SplashActivity with
 * the signed-in screens closed.
 */
package com.brareto.directcaptain.Ui.Activity

import android.app.Dialog
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import android.widget.Button

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.BaseResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import kotlinx.android.synthetic.main.activity_setting.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_setting
    override val isEnableBack: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override val isFullScreen: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = false
    override fun hideInputType(): Boolean {
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }

    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.setting)
        // With Arabic as the app language, both row arrows are swapped to the arrow_point_too
        // drawable, and any other language keeps the images set in the layout.
        if (mLanguagePrefManager.appLanguage == "ar") {
            chevron_thin_down_down.setImageResource(R.drawable.arrow_point_too)
            arrow2.setImageResource(R.drawable.arrow_point_too)
        }

        butt_barBack.setOnClickListener {
            onBackPressed()
            MyAnimations.animateSlideLeft(mContext)
        }

        layout_logout.setOnClickListener {
            logout()
        }

        layout_lang.setOnClickListener {
            startActivity(Intent(mContext, LanguageActivity::class.java))
            MyAnimations.animateSlideRight(mContext)
        }
    }

    private fun logout() {
        val dialog = Dialog(mContext)
        dialog.setContentView(R.layout.poup_logout)

        // The dialog can be dismissed by the back key or by a tap outside it, and it is stretched
        // to full width with its height wrapped to its content.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialog.show()

        dialog.findViewById<Button>(R.id.butt_no).setOnClickListener {
            dialog.dismiss()
        }

        // Only the yes button talks to the server. deviceId is asserted non-null both for the log
        // line and for the request, so a missing device ID throws before the progress bar appears.
        dialog.findViewById<Button>(R.id.butt_yes).setOnClickListener {
            Log.e("DEVICEID3", mSharedPrefManager.deviceId!!)
            showMyProgressBar()
            RetroWeb.getClient.logout(Constant.bearer + mSharedPrefManager.userData.token,
                    mLanguagePrefManager.appLanguage!!, mSharedPrefManager.deviceId!!)
                    .enqueue(object : Callback<BaseResponse> {
                        // A transport failure leaves the session intact and passes the throwable
                        // to CommonUtil.handleException.
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            hideMyProgressBar()
                            CommonUtil.handleException(mContext, t)
                            t.printStackTrace()
                        }

                        override fun onResponse(
                                call: Call<BaseResponse>, response: Response<BaseResponse>
                        ) {
                            hideMyProgressBar()
                            // A non-2xx status only hides the progress bar, so the user stays
                            // signed in and the dialog stays shown.
                            if (response.isSuccessful) {
                                try {
                                    // A status other than "active" clears the session, starts
                                    // SplashActivity in a fresh task and closes the signed-in
                                    // screens, as the logout below would, without a second start.
                                    if (response.body()!!.user_status != "active") {
                                        mSharedPrefManager.Logout()
                                        mSharedPrefManager.loginStatus = false
                                        val intent = Intent(applicationContext, SplashActivity::class.java)
                                        intent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(intent)
                                        finishAffinity()
                                        return
                                    }
                                }catch (e:Exception){
                                }
                                // Logout() and loginStatus = false are both applied here, as on
                                // the inactive-status path above. finishAffinity closes this
                                // activity and the ones beneath it in the task, so going back from
                                // SplashActivity cannot reach the signed-in screens. An isValue of
                                // false does nothing visible.
                                if (response.body()!!.isValue) {
                                    mSharedPrefManager.Logout()
                                    mSharedPrefManager.loginStatus = false
                                    startActivity(
                                            Intent(
                                                    mContext,
                                                    SplashActivity::class.java
                                            )
                                    )
                                    MyAnimations.animateDiagonal(mContext)
                                    finishAffinity()
                                }
                            }
                        }
                    })
        }


    }
}
