/*
 * Exercises the firmware update screen against TestBackend with two bound devices. In one test an
 * upgrade runs through to LATEST_FIRMWARE. In the other, an upgrade is requested for a device that
 * is refused and shown as not upgraded. Every wait idles the main looper on each pass and allows
 * ten seconds by default.
 */
package com.garnonex.baize.ui

import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.LATEST_FIRMWARE
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.ui.screens.DeviceUpdatesScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceUpdatesTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel

    @Before
    fun start() {
        server.start()
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api, "314159")
            server.bindDevice(api, "271828")
        }
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        // Setup continues only when both bound devices are in the view model's list.
        waitFor(10_000) { viewModel.state.value.devices.size == 2 }
    }

    @After
    fun stop() = server.stop()

    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * True when some node with the tag contains the text anywhere. Substring matching lets the
     * status line carry more words around the phrase being checked.
     */
    private fun shown(tag: String, text: String) =
        compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun upgradeRunsToTheNewFirmware() {
        compose.setContent { DeviceUpdatesScreen(viewModel, "dev_baize_01", {}, {}) }
        waitFor { compose.onAllNodes(hasTestTag("firmware-upgrade")).fetchSemanticsNodes().isNotEmpty() }
        // The button may lie below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithTag("firmware-upgrade").performScrollTo().performClick()
        waitFor { shown("firmware-status", "升级完成，当前版本 $LATEST_FIRMWARE") }
        // The backend record is checked at once. The view model's copy of the selected device is
        // waited for separately.
        assertEquals(LATEST_FIRMWARE, server.backend.state.devices.byId("dev_baize_01")!!.firmwareVersion)
        waitFor { viewModel.state.value.selectedDevice?.firmwareVersion == LATEST_FIRMWARE }
    }

    @Test
    fun upgradeOfAnOfflineDeviceShowsTheRefusal() {
        // The second device is the one expected to be offline, as the refusal text checked below
        // shows.
        compose.setContent { DeviceUpdatesScreen(viewModel, "dev_zijiu_02", {}, {}) }
        waitFor { compose.onAllNodes(hasTestTag("firmware-upgrade")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("firmware-upgrade").performScrollTo().performClick()
        waitFor { shown("firmware-message", "当前不在线，请先让它联网后再升级") }
        waitFor { shown("firmware-status", "暂未发起升级，请保持设备在线") }
        // No firmware entry for this device in the backend's OTA state means no upgrade was
        // started.
        assertNull(server.backend.state.ota.firmware["dev_zijiu_02"])
    }
}
