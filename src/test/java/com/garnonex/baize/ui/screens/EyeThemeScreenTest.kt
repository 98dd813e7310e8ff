/*
 * Drives the eye theme screen against a TestBackend whose seeded device dev_baize_01 is bound to a
 * newly registered account and set to firmware 2.2.5. Each test opens a theme group by its label,
 * then uses content descriptions to check whether a theme can be installed. It reads the outcome
 * back from the device record in the backend state.
 */
package com.garnonex.baize.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
// Tall enough for the theme grid below the header and the update notice.
@Config(qualifiers = "w400dp-h1200dp")
class EyeThemeScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Read fresh from the backend registry on each use. Throws if the seeded device is missing.
     */
    private val device get() = server.backend.state.devices.byId("dev_baize_01")!!

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** A signed-in account with the seeded device bound, on firmware that takes eye themes, and its screen open. */
    private fun openScreen() {
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api)
        }
        // 2.2.5 is the lowest version isEyeThemeFirmwareReady accepts, so the screen allows
        // installs.
        device.firmwareVersion = "2.2.5"
        val viewModel = BaizeViewModel(app)
        // Only the user is awaited here, since the screen is given the device id directly.
        awaitValue { viewModel.state.value.user }
        compose.setContent { EyeThemeScreen(viewModel = viewModel, deviceId = "dev_baize_01", onBack = {}) }
        // Opening counts as done once the 经典 entry is shown.
        waitForText("经典")
    }

    // The main looper is idled too: the app's coroutines resume there after each response.
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun installingACompatibleThemeMakesItCurrent() {
        openScreen()
        compose.onNodeWithText("经典").performClick()
        // Tapping a theme only asks for confirmation. Nothing is installed until 确认应用 is pressed.
        waitForText("琥珀微光")
        compose.onNodeWithText("琥珀微光").performClick()
        waitForText("确认应用")
        compose.onNodeWithText("确认应用").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // This content description marks the theme as in use and not installable again, which
            // is how the current theme is shown.
            compose.onAllNodesWithContentDescription("眼睛主题：琥珀微光，已使用，不可重复安装")
                .fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("amber_glow", device.eyeThemeId)
        // The install also moved the device's assets version to 1.2.0.
        assertEquals("1.2.0", device.assetsVersion)
    }

    @Test
    fun anIncompatibleThemeCannotBePicked() {
        openScreen()
        compose.onNodeWithText("萌趣").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithContentDescription("眼睛主题：猫咪圆眼，暂不适配").fetchSemanticsNodes().isNotEmpty()
        }
        // The card is disabled, so the click must open no confirmation and leave eyeThemeId null.
        compose.onNodeWithContentDescription("眼睛主题：猫咪圆眼，暂不适配").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("确认应用").fetchSemanticsNodes().isEmpty())
        assertNull(device.eyeThemeId)
    }
}
