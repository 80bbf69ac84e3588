/*
 * Declared open so it can be subclassed; wraps an OrderDetailsModel in data.
 */
package com.brareto.directcaptain.Models

open class OrderDetailsResponse (
    var data: OrderDetailsModel

):BaseResponse()
