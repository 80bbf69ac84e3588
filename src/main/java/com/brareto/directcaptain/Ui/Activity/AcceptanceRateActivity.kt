/*
 * Shows a screen titled with the acceptance-rate string and a bar back button that leaves with a
 * slide-left transition. It takes its layout and its screen, toolbar and back settings from
 * ParentActivity overrides.
 */
package com.brareto.directcaptain.Ui.Activity

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.MyAnimations
import kotlinx.android.synthetic.main.activity_acceptance_rate.*

class AcceptanceRateActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_acceptance_rate
    override val isFullScreen: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = false
    override fun initializeComponents() {

      txt_barTitle.text = getString(R.string.acc_rate)
        // The bar button goes through onBackPressed, and that method already plays the slide-left
        // animation.
        butt_barBack.setOnClickListener {
            onBackPressed()
            MyAnimations.animateSlideLeft(mContext)
        }
    }

    override fun onBackPressed() {
        // The animation runs after the default back handling, so the system back key also slides
        // left.
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }
    override val isEnableBack: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override fun hideInputType(): Boolean
        = true
}
