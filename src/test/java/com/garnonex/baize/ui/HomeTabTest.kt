/*
 * Renders the home tab for a signed-in account with one bound device. It checks that the
 * companion's name, the online line, the page tag and the stats line appear, and that the avatar
 * uses the page asset rather than the fallback artwork. A second test shows the artwork is used
 * when the asset read fails.
 */
package com.garnonex.baize.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun homeShowsTheSelectedDeviceAndItsCompanion() {
        // Registration and binding finish before the view model is created, so its first load
        // already sees the device.
        runBlocking { BaizeApi(server.store).let { server.register(it); server.bindDevice(it) } }
        val viewModel = BaizeViewModel(app)
        // The content is composed only once a device is selected, so the assertions run against
        // loaded state.
        awaitValue { viewModel.state.value.selectedDevice }
        compose.setContent {
            val state by viewModel.state.collectAsState()
            // The tab and flag states are remembered inside the composition so they survive
            // recomposition; the trailing callback does nothing.
            HomeTabContent(viewModel, state, remember { mutableStateOf(MainTab.Home) }, remember { mutableStateOf(false) }) {}
        }
        compose.onNodeWithText("白泽").assertExists()
        compose.onNodeWithText("设备在线").assertExists()
        compose.onNodeWithTag("baize-home-v9").assertExists()
        compose.onNodeWithText("灵力 100/100").assertExists()
        // The page asset is read, so the avatar does not fall back to the artwork.
        compose.onNodeWithTag("companion-artwork-baize").assertDoesNotExist()
    }

    @Test
    fun avatarFallsBackToTheArtworkWhenThePageCannotBeRead() {
        // No view model or account is set up here; the forceAssetFailure flag alone makes the
        // asset read fail.
        compose.setContent { BaizeHomeV9Avatar(assetsVersion = null, petName = "白泽", forceAssetFailure = true) }
        compose.onNodeWithTag("companion-artwork-baize").assertExists()
    }
}
