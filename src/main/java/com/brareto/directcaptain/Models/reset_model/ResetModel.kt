/*
 * Reply type that carries only the fields inherited from BaseResponse.
 */
package com.brareto.directcaptain.Models.reset_model

import com.brareto.directcaptain.Models.BaseResponse

class ResetModel : BaseResponse()
