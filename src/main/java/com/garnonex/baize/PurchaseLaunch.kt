/*
 * Binds an Activity so a billing payment request is launched through NativeMembershipPayment as
 * one suspend call that returns its payment handoff.
 */
package com.garnonex.baize

import android.app.Activity

import com.garnonex.baize.data.BillingPaymentRequest
import com.garnonex.baize.data.PaymentHandoff
import com.garnonex.baize.payments.NativeMembershipPayment

internal class PurchaseLaunch(
    private val activity: Activity
) : suspend (BillingPaymentRequest) -> PaymentHandoff {
    override suspend fun invoke(request: BillingPaymentRequest): PaymentHandoff =
        NativeMembershipPayment.launch(activity, request)
}
