/*
 * Declares the suspend calls for membership orders: catalog, create, single lookup, pending pages
 * and minor mode, each given a request scope.
 */
package com.garnonex.baize.data

import java.io.UnsupportedEncodingException

interface AndroidOrderGateway {
    suspend fun catalog(scope: MembershipRequestScope): AndroidBillingCatalog
    suspend fun create(attempt: CheckoutAttempt, scope: MembershipRequestScope): BillingOrderResponse
    /**
     * Lets Java callers see this checked exception, which they could not catch otherwise.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun order(id: String, refresh: Boolean, scope: MembershipRequestScope): BillingOrderResponse
    suspend fun pending(cursor: String?, scope: MembershipRequestScope): BillingOrderPage
    suspend fun minorMode(scope: MembershipRequestScope): MinorMode
}
