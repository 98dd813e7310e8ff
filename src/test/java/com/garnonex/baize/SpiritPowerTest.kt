/*
 * Checks the spirit power check-in and item redemption through BaizeViewModel against the local
 * backend. signedIn registers an account and binds the seeded device before it builds the view
 * model, then waits for the home load by waiting for the user's intimacy. Both tests read results
 * from view-model state through the shared awaitValue.
 */
package com.garnonex.baize

import android.app.Application
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpiritPowerTest {
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** A signed-in view model with its home loaded. */
    private fun signedIn(): BaizeViewModel {
        // Binding needs a signed-in account, so registration comes first.
        runBlocking { BaizeApi(server.store).let { server.register(it); server.bindDevice(it) } }
        return BaizeViewModel(app).also { vm -> awaitValue<Any> { vm.state.value.user?.intimacy } }
    }

    @Test
    fun checkInOnceThenTheSameDayAnswersAlreadyCheckedIn() {
        val viewModel = signedIn()
        viewModel.checkInSpiritPower()
        val message = awaitValue { viewModel.state.value.spiritPowerMessage }
        assertTrue(message, message.startsWith("签到成功"))
        assertEquals(true, viewModel.state.value.user?.spiritPower?.checkedInToday)
        // A second check-in on the same day, sent straight through the api, reports
        // alreadyCheckedIn.
        val again = runBlocking { viewModel.api.checkInSpiritPower() }
        assertEquals(true, again.alreadyCheckedIn)
    }

    @Test
    fun usingAnItemRaisesTheBalance() {
        val viewModel = signedIn()
        // The balance is set to 60 so the wait below can notice a change away from it.
        synchronized(server.backend.state) { server.backend.state.accounts.single().spiritPower = 60 }
        viewModel.checkInSpiritPower()
        val item = awaitValue { viewModel.state.value.spiritPowerItems.firstOrNull() }
        viewModel.redeemSpiritPowerItem(item.id)
        // Waits for any balance other than 60, which the redemption produces.
        val power = awaitValue { viewModel.state.value.user?.spiritPower?.takeIf { it.current != 60 } }
        // The new balance is the old 60 plus the item's amount, and using the item leaves no
        // spirit dew.
        assertEquals(60 + item.amount, power.current)
        assertEquals(0, power.spiritDewCount)
    }
}
