/*
 * Reply to an SMS code send: masked phone, expiry and retry delay.
 */
package com.garnonex.baize.data

data class SmsCodeSendResponse(
    val maskedPhone: String,
    val expiresInSeconds: Int,
    val retryAfterSeconds: Int,
)
