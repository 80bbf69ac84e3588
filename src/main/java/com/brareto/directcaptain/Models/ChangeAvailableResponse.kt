/*
 * API reply carrying the captain's availability after it has been changed.
 */
package com.brareto.directcaptain.Models

data class ChangeAvailableResponse(
    var data: UpdateUserLocalModel = UpdateUserLocalModel()
) : BaseResponse()
