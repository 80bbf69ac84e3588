/*
 * Reply to choosing a car, carrying only the fields inherited from BaseResponse.
 */
package com.brareto.directcaptain.Models

class ChooseCarResponse : BaseResponse()
