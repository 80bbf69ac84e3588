/*
 * Completes a password reset. The user enters a recovery code and a new password twice, and a
 * confirm tap validates those fields before sendRequest() posts the code, the new password, the
 * bearer token and the app language. On a successful reply the session is ended if the account is
 * not active. Otherwise a true isValue stores the returned user data and moves on to sign-in,
 * while a false one shows the server's message as a toast. Network failures show the exception
 * message, or error_connection when there is none.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.SigninResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.Toaster
import com.brareto.directcaptain.Uitls.Validation
import kotlinx.android.synthetic.main.activity_recovery.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecoveryActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_recovery
    override val isEnableBack: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override val isFullScreen: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = false
    override fun hideInputType(): Boolean {
        return false
    }

    override fun initializeComponents() {
        // The checks run in order: code present, password long enough, confirmation matching. The
        // first one that returns true ends the click, so at most one failing check is reported per
        // tap and no request is sent.
        butt_confirm.setOnClickListener {
            if (Validation.checkEditTextError(txt_code, getString(R.string.required))) {
                return@setOnClickListener
            }

            if (Validation.checkPasswordLength(txt_new_password, getString(R.string.password_at_least))) {
                return@setOnClickListener
            }

            if (Validation.validateConfirm_Password(txt_new_password, txt_new_confirm_password, getString(R.string.not_matched))) {
                return@setOnClickListener
            }

            sendRequest()
        }
    }

    private fun sendRequest() {
        showMyProgressBar()
        RetroWeb.getClient.resetPass(txt_code.text.toString(),txt_new_password.text.toString(),
            Constant.bearer + mSharedPrefManager.userData.token, mLanguagePrefManager.appLanguage!!)
            .enqueue(object : Callback<SigninResponse> {
                override fun onFailure(call: Call<SigninResponse>, t: Throwable) {
                    hideMyProgressBar()
                    Toaster(applicationContext).makeToast(t.message ?: getString(R.string.error_connection))
                }

                override fun onResponse(call: Call<SigninResponse>, response: Response<SigninResponse>) {
                    hideMyProgressBar()
                    // A non-2xx status only hides the progress bar, so no message is shown and the
                    // screen stays open for another try.
                    if (response.isSuccessful){
                        try {
                            // Any status other than "active" clears the session and restarts at
                            // SplashActivity in a fresh task, and the reply is not used further.
                            // Exceptions here are caught, so the isValue check below still runs.
                            if (response.body()!!.user_status != "active") {
                                mSharedPrefManager.Logout()
                                mSharedPrefManager.loginStatus = false
                                val intent = Intent(applicationContext, SplashActivity::class.java)
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                                finish()
                                return
                            }
                        }catch (e:Exception){
                        }
                        // Because of data!!, a true isValue reply without data throws here.
                        // Otherwise the returned data replaces the saved userData, and this screen
                        // is finished so going back from SigninActivity does not return to it.
                        if (response.body()!!.isValue){
                            mSharedPrefManager.userData = response.body()!!.data!!
                            startActivity(Intent(applicationContext, SigninActivity::class.java))
                            finish()
                        }else{
                            Toaster(applicationContext).makeToast(response.body()!!.msg)
                        }
                    }
                }
            })
    }
}
