/*
 * Shows a reservation-type screen whose back button closes it with a slide-down transition and
 * whose next button opens MainActivity with a slide-up transition.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.MyAnimations
import kotlinx.android.synthetic.main.activity_reservations_type.*

class ReservationsTypeActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_reservations_type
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

    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.reservation_type)

        butt_barBack.setOnClickListener {
            finish()
            MyAnimations.animateSlideDown(mContext)
        }

        // This screen is not finished when MainActivity opens, so going back from MainActivity
        // returns here.
        butt_nextMain.setOnClickListener {
            startActivity(Intent(mContext, MainActivity::class.java))
            MyAnimations.animateSlideUp(mContext)
        }
    }
}
