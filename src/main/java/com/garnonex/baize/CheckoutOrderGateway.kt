/*
 * Implements the order gateway by forwarding each call unchanged to the view model's API: minor
 * mode, billing catalog, order creation, order lookup and paging of pending orders. Every method
 * passes the caller's membership request scope through, so no method here captures a scope of its
 * own.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AndroidBillingCatalog
import com.garnonex.baize.data.AndroidOrderGateway
import com.garnonex.baize.data.BillingOrderPage
import com.garnonex.baize.data.BillingOrderResponse
import com.garnonex.baize.data.CheckoutAttempt
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MinorMode

internal class CheckoutOrderGateway(
    private val model: BaizeViewModel
) : AndroidOrderGateway {
    override suspend fun minorMode(scope: MembershipRequestScope): MinorMode =
        model.api.minorMode(scope)

    override suspend fun catalog(scope: MembershipRequestScope): AndroidBillingCatalog =
        model.api.androidBillingCatalog(scope)

    override suspend fun create(
        attempt: CheckoutAttempt,
        scope: MembershipRequestScope
    ): BillingOrderResponse =
        model.api.createBillingOrder(attempt, scope)

    override suspend fun order(
        id: String,
        refresh: Boolean,
        scope: MembershipRequestScope
    ): BillingOrderResponse =
        model.api.billingOrder(id, refresh, scope)

    /**
     * The nullable cursor is forwarded as given to pendingBillingOrders.
     */
    override suspend fun pending(
        cursor: String?,
        scope: MembershipRequestScope
    ): BillingOrderPage =
        model.api.pendingBillingOrders(cursor, scope)
}
