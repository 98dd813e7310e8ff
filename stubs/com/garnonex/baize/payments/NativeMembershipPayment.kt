// Stand-in: the real bridge hands the order to the Alipay and WeChat Pay apps, whose SDKs can't be
// had here. It answers as if the payment app were installed, but nothing in it pays: every launch
// comes back Cancelled, so the order stays unpaid.
package com.garnonex.baize.payments

import android.app.Activity
import com.garnonex.baize.data.BillingPaymentRequest
import com.garnonex.baize.data.PaymentHandoff

object NativeMembershipPayment {
    /** Null means the provider's app is available; a message means it is not. */
    fun availability(activity: Activity, provider: String): String? =
        if (provider == "alipay" || provider == "wechat_pay") null else "此支付方式暂不可用。"

    fun launch(activity: Activity, request: BillingPaymentRequest): PaymentHandoff = PaymentHandoff.Cancelled
}
