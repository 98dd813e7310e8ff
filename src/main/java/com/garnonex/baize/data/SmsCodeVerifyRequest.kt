/*
 * Request body for verifying an SMS code; nickname defaults empty, purpose login.
 */
package com.garnonex.baize.data

data class SmsCodeVerifyRequest(
    val phone: String,
    val code: String,
    val nickname: String = "",
    val purpose: String = "login",
)
