/*
 * Drives the daily fortune screen under Robolectric against a TestBackend on which an account is
 * registered before the view model is built. Tests wait by advancing the Compose main clock in 100
 * ms steps through awaitValue until a condition holds. They then read the backend's request log to
 * learn which fortune was drawn, and check the screen, the screen after it is reopened, and the
 * share intent against that fortune's title in FORTUNES.
 */
package com.garnonex.baize.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.FORTUNES
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyFortuneScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel
    /**
     * Snapshot state read inside setContent: setting it false drops DailyFortuneScreen from
     * composition, and setting it true composes a fresh one over the same view model.
     */
    private var open by mutableStateOf(true)

    @Before
    fun start() {
        server.start()
        runBlocking { server.register(BaizeApi(server.store)) }
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        // The screen is composed only after the registered user has been loaded into the view
        // model's state.
        awaitTrue { viewModel.state.value.user != null }
        compose.setContent { if (open) DailyFortuneScreen(viewModel) {} }
    }

    @After
    fun stop() = server.stop()

    private fun awaitTrue(condition: () -> Boolean) {
        // takeIf turns false into null, so awaitValue keeps stepping until the condition is true.
        // Each step moves the test clock 100 ms.
        awaitValue(step = { compose.mainClock.advanceTimeBy(100) }) { condition().takeIf { it } }
    }

    private fun awaitNode(tag: String): SemanticsNodeInteraction {
        awaitTrue { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    private fun drawnId(): String = run {
        // The id is the word after "fortune " in the latest matching log line, e.g. "fortune abc
        // extra" gives "abc".
        server.log.last { it.startsWith("fortune ") }.substringAfter("fortune ").substringBefore(" ")
    }

    private fun drawToday() {
        awaitNode("fortune-draw").performScrollTo().performClick()
        awaitNode("fortune-result")
    }

    @Test
    fun drawnFortuneIsShownAgainOnReopening() {
        drawToday()
        val id = drawnId()
        val title = FORTUNES.first { it.id == id }.title
        awaitNode("fortune-title").assertTextEquals(title)

        open = false
        awaitTrue { compose.onAllNodes(hasTestTag("fortune-result")).fetchSemanticsNodes().isEmpty() }
        open = true
        awaitNode("fortune-result")
        compose.onNodeWithTag("fortune-title").assertTextEquals(title)
        // Exactly one draw was logged, so reopening showed the stored result without drawing
        // again.
        assertEquals(1, server.log.count { it.startsWith("fortune ") })
    }

    @Test
    fun shareSendsTheFortuneText() {
        drawToday()
        awaitNode("fortune-share").performScrollTo().performClick()
        // Robolectric's shadow records the activity the share click started: a chooser that wraps
        // the ACTION_SEND intent.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val title = FORTUNES.first { it.id == drawnId() }.title
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(title))
    }
}
