/*
 * Carries the provider-specific fields for launching a payment, with toString printing none of
 * them. validFor requires the provider to match the channel and the environment to be production
 * or sandbox. Alipay also needs a non-blank orderString of at most 65536 characters. WeChat Pay
 * needs every signing field to be filled in.
 */
package com.garnonex.baize.data

class BillingPaymentRequest(
    val provider: String? = null,
    val environment: String? = null,
    val orderString: String? = null,
    val appId: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val packageValue: String? = null,
    val nonceStr: String? = null,
    val timestamp: String? = null,
    val sign: String? = null,
) {
    override fun toString(): String = "BillingPaymentRequest(redacted)"

    // Checks that the request is complete and matches the provider it is about to be handed to
    fun validFor(channel: AndroidBillingProvider): Boolean =
        this.provider == channel.provider &&
            environment in setOf("production", "sandbox") &&
            when (this.provider) {
                "alipay" -> !orderString.isNullOrBlank() && orderString.length <= 65536
                "wechat_pay" ->
                    environment == "production" &&
                        this.appId == channel.appId &&
                        !this.appId.isNullOrBlank() &&
                        !partnerId.isNullOrBlank() &&
                        !prepayId.isNullOrBlank() &&
                        packageValue == "Sign=WXPay" &&
                        !nonceStr.isNullOrBlank() &&
                        timestamp?.toLongOrNull() != null &&
                        !sign.isNullOrBlank()
                else -> false
            }
}
