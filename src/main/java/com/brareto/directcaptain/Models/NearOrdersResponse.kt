/*
 * Wraps a NearOrdersModel in data, alongside whatever BaseResponse contributes.
 */
package com.brareto.directcaptain.Models

data class NearOrdersResponse (
    var data: NearOrdersModel
): BaseResponse()
