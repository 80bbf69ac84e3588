/*
 * API reply carrying the availability value inside an UpdateUserLocalModel.
 */
package com.brareto.directcaptain.Models

data class UpdateUserLocalResponse(
    var data: UpdateUserLocalModel = UpdateUserLocalModel()
) : BaseResponse()
