package com.brareto.directcaptain.Models.notifications_model

import com.brareto.directcaptain.Models.BaseResponse

/**
 * One page of notifications; an empty page means there are no more.
 */
data class SystemModel(
    var data: ArrayList<NotificationModel> = ArrayList()
) : BaseResponse()

data class NotificationModel(
    var id: Int = 0,
    var title: String? = null,
    var message: String? = null,
    var date: String? = null
)
