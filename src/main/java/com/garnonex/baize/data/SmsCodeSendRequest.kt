/*
 * Request body for sending an SMS code; purpose defaults to login.
 */
package com.garnonex.baize.data

data class SmsCodeSendRequest(
    val phone: String,
    val purpose: String = "login",
)
