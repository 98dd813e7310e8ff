/*
 * Drives the device screens against a local TestBackend that has two devices bound to one newly
 * registered account. The tests check that taps on switch, unbind, rename and volume controls
 * reach the backend, and that backend changes come back into the view model's state and onto the
 * page. Each test composes one screen on the shared BaizeViewModel. The view model's coroutines
 * run on the Robolectric main looper, so every wait idles that looper before it checks its
 * condition. The backend's device records are read directly to confirm what the server stored.
 */
package com.garnonex.baize.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.ui.screens.DeviceDetailScreen
import com.garnonex.baize.ui.screens.DeviceManagementScreen
import com.garnonex.baize.ui.screens.DeviceSelectionScreen
import com.garnonex.baize.ui.screens.DeviceSettingsScreen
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
class DeviceScreensTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own backend,
     * started in start and stopped in stop.
     */
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel

    @Before
    fun start() {
        server.start()
        // runBlocking holds the test thread until registration and both binds are done. The view
        // model is created only after that, and is then expected to load exactly two devices.
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api, "314159")
            server.bindDevice(api, "271828")
        }
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        // Setup returns only once the list holds both devices, so no test starts on a half-loaded
        // list.
        awaitValue { viewModel.state.value.devices.takeIf { it.size == 2 } }
    }

    @After
    fun stop() = server.stop()

    /** Waits for a condition on the view model, running the main looper that its coroutines need. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Reads the backend's own record. The !! fails the test at once if the id is absent.
     */
    private fun device(id: String) = server.backend.state.devices.byId(id)!!

    @Test
    fun switchingDeviceAndBackShowsTheRecordsBattery() {
        compose.setContent { DeviceSelectionScreen(viewModel, {}, viewModel::selectDevice, {}, {}) }
        // The first bound device starts selected; the test switches away from it and then back.
        assertEquals("dev_baize_01", viewModel.state.value.selectedDeviceId)
        compose.onNodeWithTag("switch-device-dev_zijiu_02").performClick()
        waitFor { viewModel.state.value.selectedDeviceId == "dev_zijiu_02" }
        compose.onNodeWithTag("switch-device-dev_baize_01").performClick()
        // The switch clears the battery reading; the new subscription reports the record's again.
        waitFor { viewModel.state.value.selectedDevice?.batteryPercent == device("dev_baize_01").batteryPercent }
    }

    @Test
    fun unbindingRemovesTheDeviceFromTheList() {
        compose.setContent { DeviceManagementScreen(viewModel, {}, {}) }
        compose.onNodeWithTag("devices-unbind-dev_baize_01").performClick()
        // Matches the confirmation dialog's button. It has the same text as the rows' unbind
        // buttons but carries neither of their tags.
        compose.onNode(hasText("解除绑定") and !hasTestTag("devices-unbind-dev_baize_01") and !hasTestTag("devices-unbind-dev_zijiu_02")).performClick()
        // After the unbind, the list must shrink to the other device, its detail entry must leave
        // the page, the backend record must lose its owner, and selection must move to the
        // remaining device.
        waitFor { viewModel.state.value.devices.map { it.id } == listOf("dev_zijiu_02") }
        waitFor { compose.onAllNodes(hasTestTag("devices-detail-dev_baize_01")).fetchSemanticsNodes().isEmpty() }
        assertNull(device("dev_baize_01").ownerId)
        assertEquals("dev_zijiu_02", viewModel.state.value.selectedDeviceId)
    }

    @Test
    fun renamingTheCompanionReachesTheBackendAndComesBack() {
        compose.setContent { DeviceSettingsScreen(viewModel, "dev_baize_01", {}, focusSocial = true) }
        // Waits until the nickname field shows the name loaded from the backend, so the
        // replacement starts from loaded data.
        waitFor { compose.onAllNodes(hasTestTag("settings-nickname") and hasText("白泽")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("settings-nickname").performTextReplacement("小白")
        compose.onNodeWithTag("settings-call-name").performTextReplacement("阿哲")
        compose.onNodeWithTag("settings-save-names").performClick()
        // The view model's list changes only after the save has gone through the backend; both
        // names are then read from the backend record.
        waitFor { viewModel.state.value.devices.first { it.id == "dev_baize_01" }.displayName == "小白" }
        assertEquals("小白", device("dev_baize_01").displayName)
        assertEquals("阿哲", device("dev_baize_01").userCallName)
    }

    @Test
    fun volumePresetReachesTheBackend() {
        compose.setContent { DeviceSettingsScreen(viewModel, "dev_baize_01", {}, focusSocial = false) }
        // Waits for the current volume reading to appear before a preset is chosen.
        waitFor { compose.onAllNodes(hasText("60%")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("饱满").performClick()
        waitFor { compose.onAllNodes(hasText("已同步到设备")).fetchSemanticsNodes().isNotEmpty() }
        // The chosen preset is expected to write 85 to the speaker volume and leave screen
        // brightness at 80.
        assertEquals(85, device("dev_baize_01").speakerVolume)
        assertEquals(80, device("dev_baize_01").screenBrightness)
    }

    @Test
    fun realtimeEventUpdatesTheDetailPage() {
        compose.setContent { DeviceDetailScreen(viewModel, "dev_baize_01", {}, {}) }
        waitFor { compose.onAllNodes(hasText("在线")).fetchSemanticsNodes().isNotEmpty() }
        // Wait until the page's websocket is open, then let the device go offline on the backend.
        waitFor { synchronized(server.backend.state) { device("dev_baize_01").listeners.size >= 2 } }
        // The flag change and the changed() call happen under the same lock the wait above takes,
        // so the record is not changed while another thread holds that lock.
        synchronized(server.backend.state) {
            device("dev_baize_01").online = false
            device("dev_baize_01").changed()
        }
        waitFor { compose.onAllNodes(hasText("离线")).fetchSemanticsNodes().isNotEmpty() }
    }
}
