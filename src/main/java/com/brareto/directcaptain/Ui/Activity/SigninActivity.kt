/*
 * Signs a captain in with phone and password and routes the app by the server's reply.
 * initializeComponents reads the messaging token and the Android ID into deviceId and android_id,
 * which validAndSignIn later sends with the form fields, so it has to run before any login tap. A
 * reply whose status is not active clears the session and returns to SplashActivity. An accepted
 * login stores the device ids and user data and sets loginStatus, which SplashActivity reads on
 * its next start, then opens ChooseCarActivity. A refused login shows the server's message, and
 * having no network shows a local one.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Fcm.MyFirebaseMessagingService
import com.brareto.directcaptain.Models.SigninResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.PhoneActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.brareto.directcaptain.Uitls.Validation
import kotlinx.android.synthetic.main.activity_signin.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SigninActivity : ParentActivity() {
    var deviceId: String? = null
    var android_id: String? = null

    override val layoutResource: Int
        get() = R.layout.activity_signin
    override val isFullScreen: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override val isEnableBack: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = false

    override fun hideInputType(): Boolean {
        return true
    }

    override fun initializeComponents() {
        deviceId = MyFirebaseMessagingService.getToken(mContext)
        // From here on both ids are taken as non-null: the !! in these logs and in validAndSignIn
        // throw if either lookup gives null.
        Log.e("DEVICEID", deviceId!!)
        android_id =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("android_id", android_id!!)
        butt_login.setOnClickListener {
            validAndSignIn()
        }

        butt_forgetPassword.setOnClickListener {
            // The reset flow is opened on top of this screen without finishing it, so going back
            // returns here.
            startActivity(Intent(applicationContext, PhoneActivity::class.java))
        }
    }

    //================== user sign in api ======================//
    private fun validAndSignIn() {
        CommonUtil.hideKeyboardFrom(mContext, txt_password)
        // The first field reported as failing ends the method, so the password is checked only
        // once the phone passes.
        if (Validation.checkEditTextError(txt_phone, getString(R.string.required))) {
            return
        }
        if (Validation.checkEditTextError(txt_password, getString(R.string.required))) {
            return
        }

        // With no connection no request is sent and the snackbar at the end of the method explains
        // why.
        if (CommonUtil.isNetworkAvailable(mContext)) {
            showMyProgressBar()

            // The arguments are language, phone, password, messaging token, device type and
            // Android ID; android_id is the only one passed without a !! check.
            RetroWeb.getClient.signIn(
                mLanguagePrefManager.appLanguage!!, txt_phone.text.toString(),
                txt_password.text.toString(), deviceId!!,
                Constant.DEVICE_TYPE,
                android_id
            )
                .enqueue(object : Callback<SigninResponse> {
                    override fun onFailure(call: Call<SigninResponse>, t: Throwable) {
                        hideMyProgressBar()
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<SigninResponse>,
                        response: Response<SigninResponse>
                    ) {
                        // Both callbacks hide the progress bar before anything else, so the screen
                        // is never left blocked after a reply or an error.
                        hideMyProgressBar()
                        // A reply with a non-2xx HTTP code only hides the progress bar; no message
                        // is shown.
                        if (response.isSuccessful) {
                            try {
                                // Any status other than exactly "active" clears the session and
                                // restarts at the splash screen, and the reply is not used
                                // further. Exceptions in this block are swallowed.
                                if (response.body()!!.user_status != "active") {
                                    mSharedPrefManager.Logout()
                                    mSharedPrefManager.loginStatus = false
                                    val intent = Intent(
                                        applicationContext,
                                        SplashActivity::class.java
                                    )
                                    // CLEAR_TOP closes any activities above an existing
                                    // SplashActivity in the task, so the inactive user cannot go
                                    // back into the app.
                                    intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    )
                                    startActivity(intent)
                                    return
                                }
                            } catch (e: Exception) {
                            }
                            // isValue separates an accepted login from a refused one; for a
                            // refused one the server's msg is shown instead.
                            if (response.body()!!.isValue) {
                                // The device ids are saved only after an accepted login, together
                                // with the user data from the same reply.
                                mSharedPrefManager.deviceId = deviceId
                                mSharedPrefManager.deviceUniqueId = android_id
                                Log.e("DEVICEID2", deviceId!!)
                                mSharedPrefManager.userAvailable = response.body()!!.data!!.available
                                mSharedPrefManager.userData = response.body()!!.data!!
                                // This flag makes SplashActivity skip the login buttons on later
                                // starts.
                                mSharedPrefManager.loginStatus = true
                                startActivity(
                                    Intent(
                                        mContext,
                                        ChooseCarActivity::class.java
                                    )
                                )
                                MyAnimations.animateSlideUp(mContext)
                                // finishAffinity closes this screen and the ones below it in the
                                // task, so Back from ChooseCarActivity does not return to login.
                                finishAffinity()

                            } else {
                                CommonUtil.showSnackBar(
                                    mContext, main_layout, response.body()!!.msg!!,
                                    R.color.colorRed, R.color.colorPrimary
                                )
                            }
                        }

                    }

                })

        } else {
            CommonUtil.showSnackBar(
                mContext, main_layout,
                getString(R.string.no_network_found_please_check_your_connection_and_try_again),
                R.color.colorPrimary, R.color.colorAccent
            )
        }

    }
}
