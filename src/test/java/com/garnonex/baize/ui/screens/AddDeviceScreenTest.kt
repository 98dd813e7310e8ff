/*
 * Runs the add device flow end to end against TestBackend and a simulated Bluetooth device. Setup
 * gives the shadow phone the permissions, Wi-Fi state and Bluetooth adapter the flow needs, and
 * queues the simulated device's scan result on the LE scanner. provision walks the screen from the
 * guide, through the scan and device choice, to the password submit. The tests then check a full
 * add and bind, a wrong password that leaves the device offline and without an owner, and a
 * network-only change for a device already bound.
 */
package com.garnonex.baize.ui.screens

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import blufi.espressif.SimulatedBaizeDevice
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
@Config(qualifiers = "w400dp-h2400dp")
class AddDeviceScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var viewModel: BaizeViewModel
    /**
     * Set only by the screen's onBack callback; the tests read it as whether the flow left the
     * screen.
     */
    private var finished = false

    @Before
    fun start() {
        server.start()
        runBlocking { server.register(BaizeApi(server.store)) }
        viewModel = BaizeViewModel(app)
        // Setup continues only after the account is signed in.
        awaitValue { viewModel.state.value.user }
        // The phone: permissions granted, Wi-Fi and Bluetooth on, the simulated device advertising nearby.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(app.getSystemService(WifiManager::class.java)!!).setWifiState(WifiManager.WIFI_STATE_ENABLED)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // The result is queued now so that the scan started later in provision can report it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(SimulatedBaizeDevice.scanResult(adapter))
    }

    @After
    fun stop() = server.stop()

    /**
     * Substring matching lets labels carry extra text, and hasClickAction skips plain text nodes
     * with the same words.
     */
    private fun button(text: String) = compose.onNode(hasText(text, substring = true) and hasClickAction())

    private fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** From AddDeviceScreen (for deviceId: its network only): the guide, a Bluetooth scan, the device, then its Wi-Fi with this password. */
    private fun provision(password: String, deviceId: String = "") {
        compose.setContent { AddDeviceScreen(viewModel, onBack = { finished = true }, networkDeviceId = deviceId) }
        compose.onNodeWithTag("provisioning-guide-next").performClick()
        button("搜索附近幼灵").performScrollTo().performClick()
        // The scan must be started before the clock jumps, so that the eleven-second idle runs
        // past its ten-second window.
        compose.waitForIdle()
        // The scan window is ten seconds of the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // After the window, waits for the simulated device's name to be listed.
        awaitValue { compose.waitForIdle(); shows(SimulatedBaizeDevice.NAME).takeIf { it } }
        button(SimulatedBaizeDevice.NAME).performScrollTo().performClick()
        // Waits for the network name Baize-Home, the same SSID the last test expects the backend
        // to record.
        awaitValue { compose.waitForIdle(); shows("Baize-Home").takeIf { it } }
        // A network-only setup first checks the device is the account's; the field is enabled after.
        awaitValue { compose.onAllNodes(hasTestTag("provisioning-password") and isEnabled()).fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithTag("provisioning-password").performScrollTo().performTextInput(password)
        button("提交配网").performScrollTo().performClick()
    }

    @Test
    fun aDeviceIsAddedOverBluetoothAndWifiAndBoundToTheAccount() {
        provision("baize-home-2024")
        // finished becomes true only when onBack runs, so this wait ends when the screen is left.
        awaitValue { compose.waitForIdle(); finished.takeIf { it } }
        assertEquals("dev_zijiu_02", viewModel.state.value.selectedDevice?.id)
        // A fresh api lists the account's devices, confirming the bind on the server and not only
        // in the view model.
        val listed = runBlocking { BaizeApi(server.store).devices() }
        assertEquals(listOf("dev_zijiu_02"), listed.map { it.id })
        assertEquals("online", listed.single().resolvedOnlineStatus)
    }

    @Test
    fun aWrongWifiPasswordShowsTheDeviceCouldNotConnect() {
        provision("wrong-password")
        awaitValue { compose.waitForIdle(); shows("幼灵无法连接该 Wi-Fi").takeIf { it } }
        assertFalse(finished)
        val device = server.backend.state.devices.byId("dev_zijiu_02")!!
        // A failed Wi-Fi join must leave the device offline and without an owner.
        assertFalse(device.online)
        assertNull(device.ownerId)
    }

    @Test
    fun aBoundDeviceIsMovedOntoANewWifi() {
        // Binding the device first makes provision run in network-only mode for it.
        runBlocking { server.bindDevice(BaizeApi(server.store), "271828") }
        provision("baize-home-2024", "dev_zijiu_02")
        awaitValue { compose.waitForIdle(); shows("幼灵已连接服务，账号绑定保持不变。").takeIf { it } }
        val device = server.backend.state.devices.byId("dev_zijiu_02")!!
        assertTrue(device.online)
        assertEquals("Baize-Home", device.wifiSsid)
    }
}
