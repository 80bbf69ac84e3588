/*
 * Reply carrying the captain's user record, null when absent; the profile call also uses this
 * type.
 */
package com.brareto.directcaptain.Models

data class SigninResponse(
    var data: UserModel? = null
) : BaseResponse()
