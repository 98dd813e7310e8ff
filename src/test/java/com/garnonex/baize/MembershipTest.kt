/*
 * Drives the membership screens end to end against a local backend server under Robolectric. Each
 * test starts the server, registers one account through BaizeApi, then builds a BaizeViewModel
 * that uses the same session, so the UI and direct api calls act as one user. Tests wait on
 * view-model state, backend state or the server's request log through awaitValue, which advances
 * the main looper's clock so delayed checkout and sync polling can progress. Backend state is read
 * inside synchronized on server.backend.state because the server changes it while handling
 * requests. Setup order matters: start the server, build the api from its store, then register.
 */
package com.garnonex.baize

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.protection
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.CheckoutAttempt
import com.garnonex.baize.ui.screens.HardwareMembershipRedemptionScreen
import com.garnonex.baize.ui.screens.MembershipHistoryScreen
import com.garnonex.baize.ui.screens.MembershipOverviewScreen
import com.garnonex.baize.ui.screens.MembershipRedemptionsScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    /**
     * Hosts whichever screen a test passes to setContent; tests that only call the api never set
     * any content.
     */
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and a fresh
     * backend state.
     */
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var api: BaizeApi
    /**
     * Id of the account registered in start(); account() uses it to find that account in the
     * backend state.
     */
    private lateinit var userId: String

    @Before
    fun start() {
        // Must come first: store only exists once start() has run.
        server.start()
        api = BaizeApi(server.store)
        // The registration is done with the same store the view models later read, which is why
        // they start signed in.
        userId = runBlocking { server.register(api).user.id!! }
    }

    @After
    fun stop() = server.stop()

    /** Waits for read to give a value, letting the main looper's clock run (the checkout polls with delays). */
    private fun <T> awaitValue(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            read()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * single() fails the test if no account, or more than one, has this id.
     */
    private fun account() = server.backend.state.accounts.single { it.id == userId }
    /**
     * The copy is taken inside the lock, so the returned list stays fixed while the test asserts
     * on it.
     */
    private fun orders() = synchronized(server.backend.state) { server.backend.state.membership.of(account()).orders.toList() }

    /**
     * A freshly started ViewModel, as after a restart of the app, once its start-up reads are in: the
     * home load's user refresh makes a membership read still in flight stale, so pages open after it.
     */
    private fun startedViewModel(): BaizeViewModel {
        val viewModel = BaizeViewModel(app)
        awaitValue { viewModel.state.value.user }
        // The trailing space in the prefix matches only the /api/app/me path and not longer paths
        // that begin with the same letters; two reads are expected, the start-up read and the home
        // load's refresh.
        awaitValue { server.log.count { it.startsWith("GET /api/app/me ") }.takeIf { it >= 2 } }
        // Then let 500 ms of wall-clock time pass while the looper keeps running, so any read
        // still in flight lands before a page opens; Unit.takeIf stays null until then.
        val settled = System.currentTimeMillis() + 500
        awaitValue { Unit.takeIf { System.currentTimeMillis() > settled } }
        return viewModel
    }

    /** Opens the membership page with a freshly started ViewModel. */
    private fun openMembership(): BaizeViewModel {
        val viewModel = startedViewModel()
        // The navigation callbacks are no-ops because no test here leaves the page.
        compose.setContent { MembershipOverviewScreen(viewModel, onBack = {}, onOpenHistory = {}, onOpenHardwareCode = {}) }
        return viewModel
    }

    /** Buys the monthly plan with Alipay; the payment stand-in never pays, so the checkout ends unconfirmed. */
    private fun buyMonthly(viewModel: BaizeViewModel) {
        // Clicking before the catalog and billing have loaded would meet a disabled button and
        // fail assertIsEnabled.
        awaitValue { viewModel.checkout.state.value.takeIf { !it.blocking && it.catalog != null && viewModel.state.value.membershipBilling != null } }
        compose.onNodeWithTag("membership-purchase").performScrollTo().assertIsEnabled().performClick()
        // The confirm button's label carries the monthly price, so this also checks the price the
        // sheet shows.
        compose.onNodeWithText("确认付款 ¥18.00").performClick()
        // Waiting for loading to finish ensures the order exists on the server before orders()
        // reads it.
        awaitValue { viewModel.checkout.state.value.notice?.takeIf { it.startsWith("支付结果仍待确认") && !viewModel.checkout.state.value.loading } }
    }

    @Test
    fun buyingAPlanCreatesAnOrderAndLeavesTheMembershipUnpaid() {
        val viewModel = openMembership()
        buyMonthly(viewModel)
        // single() also checks that one purchase made exactly one order.
        val order = orders().single()
        // Comparing pairs puts both values into one failure message.
        assertEquals("pending" to "monthly", order.state to order.planId)
        assertFalse(viewModel.state.value.user!!.membership!!.isActive)
        compose.onNodeWithText("支付结果仍待确认。订单已保存，可核对订单；新购买需另行确认。").assertExists()
        compose.onNodeWithText("月度会员 ¥18.00 · 待确认", substring = true).assertExists()
    }

    @Test
    fun markingTheOrderPaidOnTheServerMakesTheMembershipActive() {
        val viewModel = openMembership()
        buyMonthly(viewModel)
        // Marks the order paid straight in the backend state, outside any request; the retry
        // button then makes the app ask again.
        server.backend.state.membership.markPaid(orders().single().id)
        compose.onNodeWithTag("membership-order-retry").performScrollTo().performClick()
        awaitValue { viewModel.checkout.state.value.notice?.takeIf { it == "付款已确认，会员权益已同步。" } }
        assertTrue(viewModel.state.value.user!!.membership!!.consumptionExempt)
        compose.onNodeWithText("已开通").assertExists()
    }

    @Test
    fun aPendingOrderIsRecoveredOnReopening() {
        // Created through the api before any view model exists, with its own attempt key and the
        // quarterly plan, so reopening can only find it through the server's pending orders.
        val created = runBlocking { api.createBillingOrder(CheckoutAttempt("earlier-run", "wechat_pay", "quarterly", "catalog-1"), api.captureMembershipScope()) }
        val viewModel = openMembership()
        // Waits until the checkout reports recovery, then takes the orders it recovered.
        val recovered = awaitValue { viewModel.checkout.state.value.takeIf { it.recovered }?.orders }
        assertEquals(listOf(created.order.orderId), recovered.map { it.orderId })
        compose.onNodeWithText("季度会员 ¥48.00 · 待确认", substring = true).assertExists()
    }

    @Test
    fun anOrderWhileMinorModeIsOnIsRefused() {
        // Turns on manual minor mode for this account before any order is attempted.
        synchronized(server.backend.state) { server.backend.state.protection(account()).manualEnabled = true }
        // If the call succeeds, exceptionOrNull gives null and the cast to ApiException fails the
        // test.
        val refused = runCatching {
            runBlocking { api.createBillingOrder(CheckoutAttempt("k1", "alipay", "monthly", "catalog-1"), api.captureMembershipScope()) }
        }.exceptionOrNull() as ApiException
        assertEquals(403 to "minor_mode_purchase_blocked", refused.statusCode to refused.code)
        // A refused order must leave nothing behind on the server.
        assertTrue(orders().isEmpty())
    }

    @Test
    fun redeemingAnUnknownCodeIsRefused() {
        val viewModel = startedViewModel()
        compose.setContent { HardwareMembershipRedemptionScreen(viewModel, onBack = {}, onOpenRedemptions = {}) }
        awaitValue { viewModel.state.value.membershipBilling }
        // This code was never put into the backend's redeemCodes.
        compose.onNodeWithTag("membership-redeem-code").performTextInput("BAIZE-0000-1111")
        compose.onNodeWithTag("membership-redeem").performClick()
        // assertExists throws until the error node appears; runCatching turns that into null so
        // awaitValue keeps trying.
        awaitValue { runCatching { compose.onNodeWithTag("membership-redeem-error").assertExists() }.getOrNull() }
        compose.onNodeWithText("兑换码无效，请核对后重试").assertExists()
        assertFalse(viewModel.state.value.user!!.membership!!.isActive)
    }

    @Test
    fun refreshingFollowsTheSyncToItsEnd() {
        openMembership()
        // Compose's clock runs here too: the page's own effects wait on it between polls.
        fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        // The sync button only becomes enabled once the page has loaded its billing state.
        waitFor { runCatching { compose.onNodeWithTag("membership-sync").assertIsEnabled() }.isSuccess }
        compose.onNodeWithTag("membership-sync").performScrollTo().performClick()
        // The refresh answer carries a sync id; the page polls billing/syncs/{id} until it ends.
        waitFor { synchronized(server.backend.state) { server.backend.state.membership.of(account()).syncs.isNotEmpty() } }
        // single() also checks that one click started exactly one sync.
        val syncId = synchronized(server.backend.state) { server.backend.state.membership.of(account()).syncs.keys.single() }
        // Proves the page polled this exact sync and the server answered it.
        waitFor { "GET /api/app/billing/syncs/$syncId -> 200" in server.log }
        // The sync state indicator leaves the page once the sync has ended.
        waitFor { compose.onAllNodesWithTag("membership-sync-state").fetchSemanticsNodes().isEmpty() }
        // Ending must not come through the failure path.
        assertTrue(compose.onAllNodesWithText("暂时无法完成权益同步", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun purchaseHistoryIsReadPageByPage() {
        // More paid orders than one history page holds (20).
        repeat(21) { i ->
            val created = runBlocking { api.createBillingOrder(CheckoutAttempt("history-$i", "alipay", "monthly", "catalog-1"), api.captureMembershipScope()) }
            // Each attempt key is distinct, so every call makes a separate order rather than
            // reusing an earlier one.
            server.backend.state.membership.markPaid(created.order.orderId!!)
        }
        val viewModel = startedViewModel()
        compose.setContent { MembershipHistoryScreen(viewModel, onBack = {}, onOpenRedemptions = {}) }
        // Every history row shows this transaction label once, so the node count equals the number
        // of rows shown.
        fun shown() = compose.onAllNodesWithText("交易号尾号", substring = true).fetchSemanticsNodes().size
        // First page shows 20 rows; the more button loads the 21st.
        awaitValue { shown().takeIf { it == 20 } }
        compose.onNodeWithTag("membership-history-more").performScrollTo().performClick()
        awaitValue { shown().takeIf { it == 21 } }
        // With every order loaded, the more button is gone.
        compose.onAllNodesWithTag("membership-history-more").assertCountEquals(0)
    }

    /**
     * Runs on a 400 by 900 dp screen.
     */
    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun aRedeemedCodeIsListedInThePastRedemptions() {
        // Seeds the code with 12, which the records page later shows as a 12-month membership.
        synchronized(server.backend.state) { server.backend.state.membership.redeemCodes["BAIZE-2468-1357"] = 12 }
        val viewModel = startedViewModel()
        // Changing listing swaps screens; the redemption screen's onOpenRedemptions callback sets
        // it.
        var listing by mutableStateOf(false)
        compose.setContent {
            if (listing) MembershipRedemptionsScreen(viewModel, onBack = {})
            else HardwareMembershipRedemptionScreen(viewModel, onBack = {}, onOpenRedemptions = { listing = true })
        }
        awaitValue { viewModel.state.value.membershipBilling }
        compose.onNodeWithTag("membership-redeem-code").performTextInput("BAIZE-2468-1357")
        compose.onNodeWithTag("membership-redeem").performClick()
        awaitValue { runCatching { compose.onNodeWithText("兑换成功，会员权益已更新。").assertExists() }.getOrNull() }
        compose.onNodeWithText("硬件赠送会员兑换记录").performScrollTo().performClick()
        awaitValue { runCatching { compose.onNodeWithTag("membership-redemption").assertExists() }.getOrNull() }
        compose.onNodeWithText("12个月会员").assertExists()
        // The record shows only the last four digits of the redeemed code.
        compose.onNodeWithText("兑换码尾号：1357").assertExists()
    }
}
