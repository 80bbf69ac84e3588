package com.brareto.directcaptain.Ui.Activity

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R

class NotificationsActivity : ParentActivity() {
    override val layoutResource: Int
        get() = R.layout.activity_notifications
    override val isFullScreen: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override val isEnableBack: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = true

    override fun hideInputType(): Boolean {
        return true
    }

    override fun initializeComponents() {
    }
}
