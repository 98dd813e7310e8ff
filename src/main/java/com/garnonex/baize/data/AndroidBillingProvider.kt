/*
 * Describes one payment provider entry and decides whether this app can use it.
 */
package com.garnonex.baize.data

data class AndroidBillingProvider(
    val provider: String? = null,
    val displayName: String? = null,
    val enabled: Boolean? = null,
    val unavailableReason: String? = null,
    val appId: String? = null,
    val androidPackageName: String? = null
) {
    /**
     * True only for an enabled alipay or wechat_pay entry bound to this package; wechat_pay also
     * needs a non-blank appId.
     */
    fun available(packageName: String): Boolean =
        enabled == true &&
            provider in listOf("alipay", "wechat_pay") &&
            androidPackageName == packageName &&
            (provider != "wechat_pay" || !appId.isNullOrBlank())

    val name: String
        get() = when (provider) {
            "alipay" -> "支付宝"
            "wechat_pay" -> "微信支付"
            else -> "支付方式"
        }
}
