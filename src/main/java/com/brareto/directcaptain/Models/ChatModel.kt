/*
 * API reply with an optional data payload, which is null when the reply has none.
 */
package com.brareto.directcaptain.Models

data class ChatModel(
    var data: Data? = null
) : BaseResponse()
