package com.garnonex.baize

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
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
import com.garnonex.baize.ui.screens.MembershipOverviewScreen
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

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var api: BaizeApi
    private lateinit var userId: String

    @Before
    fun start() {
        server.start()
        api = BaizeApi(server.store)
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

    private fun account() = server.backend.state.accounts.single { it.id == userId }
    private fun orders() = synchronized(server.backend.state) { server.backend.state.membership.of(account()).orders.toList() }

    /** Opens the membership page with a freshly started ViewModel, as after a restart of the app. */
    private fun openMembership(): BaizeViewModel {
        val viewModel = BaizeViewModel(app)
        awaitValue { viewModel.state.value.user }
        compose.setContent { MembershipOverviewScreen(viewModel, onBack = {}, onOpenHistory = {}, onOpenHardwareCode = {}) }
        return viewModel
    }

    /** Buys the monthly plan with Alipay; the payment stand-in never pays, so the checkout ends unconfirmed. */
    private fun buyMonthly(viewModel: BaizeViewModel) {
        awaitValue { viewModel.checkout.state.value.takeIf { !it.blocking && it.catalog != null && viewModel.state.value.membershipBilling != null } }
        compose.onNodeWithTag("membership-purchase").performScrollTo().assertIsEnabled().performClick()
        compose.onNodeWithText("确认付款 ¥18.00").performClick()
        awaitValue { viewModel.checkout.state.value.notice?.takeIf { it.startsWith("支付结果仍待确认") && !viewModel.checkout.state.value.loading } }
    }

    @Test
    fun buyingAPlanCreatesAnOrderAndLeavesTheMembershipUnpaid() {
        val viewModel = openMembership()
        buyMonthly(viewModel)
        val order = orders().single()
        assertEquals("pending" to "monthly", order.state to order.planId)
        assertFalse(viewModel.state.value.user!!.membership!!.isActive)
        compose.onNodeWithText("支付结果仍待确认。订单已保存，可核对订单；新购买需另行确认。").assertExists()
        compose.onNodeWithText("月度会员 ¥18.00 · 待确认", substring = true).assertExists()
    }

    @Test
    fun markingTheOrderPaidOnTheServerMakesTheMembershipActive() {
        val viewModel = openMembership()
        buyMonthly(viewModel)
        server.backend.state.membership.markPaid(orders().single().id)
        compose.onNodeWithTag("membership-order-retry").performScrollTo().performClick()
        awaitValue { viewModel.checkout.state.value.notice?.takeIf { it == "付款已确认，会员权益已同步。" } }
        assertTrue(viewModel.state.value.user!!.membership!!.consumptionExempt)
        compose.onNodeWithText("已开通").assertExists()
    }

    @Test
    fun aPendingOrderIsRecoveredOnReopening() {
        val created = runBlocking { api.createBillingOrder(CheckoutAttempt("earlier-run", "wechat_pay", "quarterly", "catalog-1"), api.captureMembershipScope()) }
        val viewModel = openMembership()
        val recovered = awaitValue { viewModel.checkout.state.value.takeIf { it.recovered }?.orders }
        assertEquals(listOf(created.order.orderId), recovered.map { it.orderId })
        compose.onNodeWithText("季度会员 ¥48.00 · 待确认", substring = true).assertExists()
    }

    @Test
    fun anOrderWhileMinorModeIsOnIsRefused() {
        synchronized(server.backend.state) { server.backend.state.protection(account()).manualEnabled = true }
        val refused = runCatching {
            runBlocking { api.createBillingOrder(CheckoutAttempt("k1", "alipay", "monthly", "catalog-1"), api.captureMembershipScope()) }
        }.exceptionOrNull() as ApiException
        assertEquals(403 to "minor_mode_purchase_blocked", refused.statusCode to refused.code)
        assertTrue(orders().isEmpty())
    }

    @Test
    fun redeemingAnUnknownCodeIsRefused() {
        val viewModel = BaizeViewModel(app)
        awaitValue { viewModel.state.value.user }
        compose.setContent { HardwareMembershipRedemptionScreen(viewModel, onBack = {}, onOpenRedemptions = {}) }
        awaitValue { viewModel.state.value.membershipBilling }
        compose.onNodeWithTag("membership-redeem-code").performTextInput("BAIZE-0000-1111")
        compose.onNodeWithTag("membership-redeem").performClick()
        awaitValue { runCatching { compose.onNodeWithTag("membership-redeem-error").assertExists() }.getOrNull() }
        compose.onNodeWithText("兑换码无效，请核对后重试").assertExists()
        assertFalse(viewModel.state.value.user!!.membership!!.isActive)
    }
}
