/*
 * Shows the work hours screen from its layout, sets the custom bar title and wires the bar's back
 * button. Both the back button and system back leave with a slide-left animation, which differs
 * from the slide-down used by TripDetailsActivity.
 */
package com.brareto.directcaptain.Ui.Activity

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.MyAnimations

import kotlinx.android.synthetic.main.activity_work_hours.*

class WorkHoursActivity : ParentActivity(){
    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }
    override val layoutResource: Int get() {
        return R.layout.activity_work_hours
    }

    override val isEnableToolbar: Boolean get() {
        return false
    }

    override val isEnableBack: Boolean get() {
        return false
    }

    override val isFullScreen: Boolean get() {
        return false
    }

    override val isRecycle: Boolean get() {
        return false
    }

    override fun hideInputType(): Boolean {
        return true
    }


    // The toolbar is disabled through isEnableToolbar, so the layout's own bar title and back
    // button are set up here instead.
    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.work_hours)
        butt_barBack.setOnClickListener {
            onBackPressed()
            MyAnimations.animateSlideLeft(mContext)
        }

    }
}
