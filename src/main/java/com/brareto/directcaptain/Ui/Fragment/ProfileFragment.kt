package com.brareto.directcaptain.Ui.Fragment

import android.view.View
import com.brareto.directcaptain.Base.BaseFragment
import com.brareto.directcaptain.R

class ProfileFragment : BaseFragment() {
    override val layoutResource: Int
        get() = R.layout.fragment_profile

    override val isRecycle: Boolean
        get() = false

    override fun initializeComponents(view: View?) {
    }
}
