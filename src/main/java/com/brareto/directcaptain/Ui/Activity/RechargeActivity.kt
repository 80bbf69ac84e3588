/*
 * Lets the signed-in user submit a card number to recharge their account. Tapping the charge
 * button checks that the field is not empty, hides the keyboard and calls recharge(). recharge()
 * shows the progress bar, sends the number with the stored token and the app language, and reports
 * the server's outcome in a snackbar on main_layout. The progress bar is hidden first on every
 * callback path, before anything else runs.
 */
package com.brareto.directcaptain.Ui.Activity

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Models.BaseResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.brareto.directcaptain.Uitls.Validation
import kotlinx.android.synthetic.main.activity_recharge.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RechargeActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_recharge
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
        txt_barTitle.text = getString(R.string.recharge)

        butt_barBack.setOnClickListener {
            onBackPressed()
            MyAnimations.animateSlideLeft(mContext)
        }

        // A true result from checkEditTextError, which is given the required message, means the
        // field failed, so the click ends here and nothing is sent.
        butt_charge.setOnClickListener {

            if (Validation.checkEditTextError(txt_cardNumber, getString(R.string.required))) {
                return@setOnClickListener
            }



            CommonUtil.hideKeyboardFrom(mContext, txt_cardNumber)

            recharge()
        }
    }

    private fun recharge() {
        showMyProgressBar()
        // The token is sent prefixed with Constant.bearer, and appLanguage is asserted non-null,
        // so a null language throws here before any request is queued.
        RetroWeb.getClient.recharge(
            Constant.bearer + mSharedPrefManager.userData.token, mLanguagePrefManager.appLanguage!!,
            txt_cardNumber.text.toString()
        )
            .enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    hideMyProgressBar()
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<BaseResponse>, response: Response<BaseResponse>
                ) {
                    hideMyProgressBar()
                    // There are three outcomes. An HTTP success with isValue true shows the server
                    // message in the accent colour, one with isValue false shows it in red, and
                    // any non-2xx status shows the local connection_error text without reading a
                    // body.
                    if (response.isSuccessful) {
                        if (response.body()!!.isValue()) {
                            CommonUtil.showSnackBar(
                                mContext,
                                main_layout,
                                response.body()!!.getMsg()!!,
                                R.color.colorPrimary,
                                R.color.colorAccent
                            )

                            // Clearing the field after a success means a second tap fails
                            // validation instead of submitting the same card number again.
                            txt_cardNumber.text.clear()
                        } else {

                            CommonUtil.showSnackBar(
                                mContext,
                                main_layout,
                                response.body()!!.getMsg()!!,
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
}
