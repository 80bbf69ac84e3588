/*
 * Shows the captain's incentives screen, which sets the bar title and lets both the bar's back
 * button and the system back key leave with a slide-left transition. The flag overrides at the end
 * all return false for ParentActivity, except hideInputType.
 */
package com.brareto.directcaptain.Ui.Activity

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.MyAnimations
import kotlinx.android.synthetic.main.activity_incentives.*

/**
 * Logged captain will view Incentives
 * in this activity
 */
class IncentivesActivity : ParentActivity() {

    override val layoutResource: Int get() { return R.layout.activity_incentives }
    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.incentives)
        // The button goes through onBackPressed, which already plays the slide-left transition,
        // and then plays it once more.
        butt_barBack.setOnClickListener { onBackPressed(); MyAnimations.animateSlideLeft(mContext) }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }

    override val isFullScreen: Boolean get() {return false}
    override fun hideInputType(): Boolean {return true}
    override val isEnableBack: Boolean get() {return false}
    override val isEnableToolbar: Boolean get() {return false}
    override val isRecycle: Boolean get() {return false}
}
