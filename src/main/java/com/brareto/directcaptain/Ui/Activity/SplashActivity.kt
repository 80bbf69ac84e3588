/*
 * Shows the splash background with a fade-in, and when it ends chooses where to go from the stored
 * loginStatus. A logged-in user goes straight to ChooseCarActivity. Anyone else sees the login
 * buttons animate in. Sign-in opens SigninActivity, and sign-up opens a web form outside the app.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.util.Log
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.MyAnimations
import com.brareto.directcaptain.Uitls.MyUtils
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : ParentActivity() {

    override val layoutResource: Int
        get() = R.layout.activity_splash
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
        MyUtils.setStatusBarTrans(window)
        val fadeIn: Animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        image_background.startAnimation(fadeIn)
        // After the fade-in, go on if logged in, otherwise reveal the login buttons
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                Log.e("logout", mSharedPrefManager.loginStatus.toString())

                // loginStatus is set to true by an accepted sign-in and false when a non-active
                // user is logged out.
                if (mSharedPrefManager.loginStatus) {
                    startActivity(Intent(mContext, ChooseCarActivity::class.java))
                    MyAnimations.animateSlideUp(mContext)
                    // Finishing here keeps the splash screen out of the back stack.
                    finish()
                } else {
                    MyAnimations.openViewWithAnimation(
                        mContext, layout_login, R.anim.animate_diagonal_right_enter
                    )
                }

            }
        })

        // The splash is finished, so Back from sign-in leaves the app. An inactive status at
        // sign-in brings the user back here with a new SplashActivity.
        butt_sigIn.setOnClickListener {
            startActivity(Intent(mContext, SigninActivity::class.java))
            MyAnimations.animateSlideUp(mContext)
            finish()

        }
        butt_sigUp.setOnClickListener {
            // There is no in-app registration: sign-up is handed to a website opened through
            // CommonUtil.
            CommonUtil.goToWebsite(mContext, "https://captain-portal.example/captainSignupForm")
        }

    }

}
