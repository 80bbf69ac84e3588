/*
 * Wraps a FinishOrderModel under the JSON key data, extending BaseResponse.
 */
package com.brareto.directcaptain.Models

data class FinishOrderResponse(
    var `data`: FinishOrderModel
) : BaseResponse()
