package com.brareto.directcaptain.Models.base_order_trip

import com.brareto.directcaptain.Models.BaseResponse

/**
 * The reply to the order-step calls; only accepting an order fills conversation_id.
 */
data class BaseOrderModel(
    var data: BaseOrderData = BaseOrderData()
) : BaseResponse()

data class BaseOrderData(
    var conversation_id: String? = null
)
