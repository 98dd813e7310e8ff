/*
 * Checks when a recovered checkout counts as settled. settles builds an AndroidMembershipCheckout
 * over an in-memory persistence holding one saved attempt and a gateway whose order() always
 * returns the given order and membership, then runs recover(). A cleared attempt means settled,
 * and the order's shown state must then be "paid", otherwise "verifying". Each false case in the
 * test breaks exactly one condition of the baseline.
 */
package com.garnonex.baize.data

import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipSettlementTest {
    /**
     * Times are relative to now: paid a day ago, with access running 30 days ahead.
     */
    private val paidAt = OffsetDateTime.now().minusDays(1).toString()
    private val accessUntil = OffsetDateTime.now().plusDays(30).toString()
    /**
     * The order is synced at entitlement version 5, the same version as the membership.
     */
    private val order = BillingOrder(
        orderId = "o1", provider = "alipay", planId = "p1", state = "paid",
        paidAt = paidAt, accessUntil = accessUntil, entitlementSynced = true, entitlementVersion = 5,
    )
    /**
     * One active source with the order's provider and plan, lasting until the same time.
     */
    private val membership = Membership(
        isActive = true, spiritPowerExempt = true, accessUntil = accessUntil, version = 5,
        sources = listOf(MembershipSource("alipay", "p1", "one_time_membership", "active", accessUntil)),
    )

    /** Recovers the saved checkout order; true when it counts as settled (attempt dropped, order kept "paid"). */
    private fun settles(order: BillingOrder, membership: Membership): Boolean = runBlocking {
        // One account only, so a single slot stands for the per-account store.
        var saved: CheckoutAttempt? = CheckoutAttempt("k", "alipay", "p1", "r1", "o1")
        val persistence = object : CheckoutPersistence {
            override fun load(accountKey: String) = saved
            override fun save(accountKey: String, attempt: CheckoutAttempt) { saved = attempt }
            override fun clear(accountKey: String) { saved = null }
        }
        // Only order() is needed; create and minorMode throw, so recover would fail the test if it
        // called them.
        val gateway = object : AndroidOrderGateway {
            override suspend fun catalog(scope: MembershipRequestScope) = AndroidBillingCatalog(provider = "android_direct")
            override suspend fun create(attempt: CheckoutAttempt, scope: MembershipRequestScope) = error("not used")
            override suspend fun order(id: String, refresh: Boolean, scope: MembershipRequestScope) =
                BillingOrderResponse(order, membership)
            // An empty pending page, so only the saved order is recovered.
            override suspend fun pending(cursor: String?, scope: MembershipRequestScope) = BillingOrderPage()
            override suspend fun minorMode(scope: MembershipRequestScope) = error("not used")
        }
        val scope = MembershipRequestScope("https://api.example", "t")
        val checkout = AndroidMembershipCheckout(
            gateway, persistence, "app", { "u1" }, { scope }, { null }, { _, _, _ -> }, {},
        )
        // recover must not set an error either way.
        checkout.recover()
        val state = checkout.state.value
        assertEquals(null, state.error)
        // Settlement is read from persistence: the attempt is cleared only when the order settles.
        val settled = saved == null
        assertEquals(if (settled) "paid" else "verifying", state.orders.single().state)
        settled
    }

    @Test
    fun aPaidOrderSettlesOnlyWhenItsEntitlementIsSyncedAndCoversTheAccessPeriod() {
        assertEquals(true, settles(order, membership))
        // An unsynced entitlement does not settle.
        assertEquals(false, settles(order.copy(entitlementSynced = false), membership))
        // A membership at version 4 falls behind the order's version 5.
        assertEquals(false, settles(order, membership.copy(version = 4)))
        // A sync still pending or degraded does not settle.
        assertEquals(false, settles(order, membership.copy(sync = MembershipSync(state = "pending"))))
        assertEquals(false, settles(order, membership.copy(sync = MembershipSync(state = "degraded"))))
        // An order whose access ended two days ago does not settle.
        assertEquals(false, settles(order.copy(accessUntil = OffsetDateTime.now().minusDays(2).toString()), membership))
        // A membership without any source does not settle.
        assertEquals(false, settles(order, membership.copy(sources = emptyList())))
    }
}
