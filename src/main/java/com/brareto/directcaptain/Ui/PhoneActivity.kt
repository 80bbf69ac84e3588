/*
 * Sends a typed phone number with the current language to the forgetPass endpoint to begin
 * password recovery. A progress bar is shown before the request and hidden in both callbacks. An
 * inactive account is logged out and returned to the splash screen. If the reply is valid, the
 * returned user is saved and RecoveryActivity opens; otherwise the server message is toasted. A
 * network failure shows a connection error and logs the cause.
 */
package com.brareto.directcaptain.Ui

import android.content.Intent
import android.util.Log
import android.view.View

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.SigninResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.RecoveryActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Uitls.Validation
import kotlinx.android.synthetic.main.activity_phone.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_phone
    override val isFullScreen: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = false

    override fun initializeComponents() {
        butt_confirm.setOnClickListener(View.OnClickListener {
            // If the check reports an error on the empty field, with the "required" text, the
            // click ends and no request is sent.
            if (Validation.checkEditTextError(txt_phone,getString(R.string.required)))
            {
                return@OnClickListener
            }
            sendRequestPhone()


        })

    }

    private fun sendRequestPhone() {
        showMyProgressBar()
        // The language falls back to "ar", so the non-null assertion holds even before a language
        // is chosen.
        RetroWeb.getClient.forgetPass(mLanguagePrefManager.appLanguage!!, txt_phone.text.toString()).enqueue(object : Callback<SigninResponse> {
            override fun onResponse(call: Call<SigninResponse>, response: Response<SigninResponse>) {
                hideMyProgressBar()
                // A non-successful HTTP status only hides the progress bar, with no message to the
                // user.
                if (response.isSuccessful) {
                    // Any exception in this block, including a null body, is caught and ends the
                    // handling, as a logout does.
                    try {
                        // Inactive accounts are logged out and sent back to the splash screen
                        if (response.body()!!.user_status != "active") {
                            mSharedPrefManager.Logout()
                            // The clear is applied first, then this commit writes false to the
                            // emptied file through the same editor.
                            mSharedPrefManager.loginStatus = false
                            val intent = Intent(applicationContext, SplashActivity::class.java)
                            // The splash screen starts in a new task, and any activities above an
                            // existing splash instance are cleared.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            this@PhoneActivity.finish()
                            return
                        }
                    } catch (e: Exception) {
                        return
                    }
                    // This point is reached only for an active user whose body was read without
                    // error.
                    if (response.body()!!.isValue) {
                        // The user is saved so that the recovery screen can read it back through
                        // userData.
                        mSharedPrefManager.userData = response.body()!!.data!!
                        startActivity(Intent(applicationContext, RecoveryActivity::class.java))
                    } else mToaster?.makeToast(response.body()!!.msg)

                }

            }

            // Transport errors such as no connection end here rather than in onResponse.
            override fun onFailure(call: Call<SigninResponse>, t: Throwable) {
                hideMyProgressBar()
                if (mToaster != null) {
                    mToaster!!.makeToast(getString(R.string.error_connection))
                }
                Log.e("error", t.message.toString())
            }
        })

    }

    override val isEnableBack: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override fun hideInputType(): Boolean
        = false
}
