/*
 * Tests the identity gate, the identity form, the app settings links and the minor mode PIN flow.
 * Each test is signed in to a TestBackend account registered before it runs. Waiting goes through
 * awaitValue stepped by compose.waitForIdle, returning the first semantics node with a given tag
 * or text, so a helper fails only if that node never appears. Each test composes its own screen
 * over a view model built once the user is loaded.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garnonex.baize.BaizeViewModel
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
import org.robolectric.annotation.Config

/** Identity and minor mode through their screens, signed in against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ProtectionScreensTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel

    @Before
    fun start() {
        server.start()
        runBlocking { server.register(BaizeApi(server.store)) }
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        // Screens need the signed-in user in the view model state before they are composed.
        awaitValue(step = compose::waitForIdle) { viewModel.state.value.user }
    }

    @After
    fun stop() = server.stop()

    /**
     * firstOrNull gives null until the node exists, which is what keeps awaitValue waiting.
     */
    private fun awaitTag(tag: String) = awaitValue(step = compose::waitForIdle) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().firstOrNull() }

    private fun awaitText(text: String) = awaitValue(step = compose::waitForIdle) { compose.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull() }

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /**
     * Fills the name and ID number and ticks consent. Submit is then enabled only if the number is
     * well formed, as malformedIdNumberKeepsSubmitDisabled shows.
     */
    private fun fillIdentity(id: String) {
        awaitTag("identity-name")
        type("identity-name", "张三")
        type("identity-id-number", id)
        compose.onNodeWithTag("identity-consent").performClick()
    }

    @Test
    fun theGateOpensItsContentOnceTheIdentityIsVerified() {
        compose.setContent { IdentityLoginGateScreen(viewModel) { Text("main", Modifier.testTag("gate-content")) } }
        awaitTag("identity-login-required")
        // An 18-character ID number. The malformed case uses the same number without its last
        // character.
        fillIdentity("11010519491231002X")
        compose.onNodeWithTag("identity-submit").performClick()
        // The gate shows its content only after verification succeeds.
        awaitTag("gate-content")
    }

    @Test
    fun theGateOpensALegalDocumentAndComesBack() {
        compose.setContent { IdentityLoginGateScreen(viewModel) {} }
        awaitTag("identity-login-required")
        // Expands the services section so the legal entry can be reached.
        compose.onNodeWithTag("identity-services-toggle").performScrollTo().performClick()
        compose.onNodeWithTag("identity-gate-legal").performScrollTo().performClick()
        compose.onNodeWithTag("identity-gate-legal-PrivacyPolicy").performClick()
        awaitText(LegalDocument.PrivacyPolicy.content)
        // The reading sheet's back, then the legal page's back.
        compose.onAllNodesWithContentDescription("返回").onLast().performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        awaitTag("identity-login-required")
        // Both pages are closed: the document text is gone and the login prompt is back.
        assertTrue(compose.onAllNodesWithText(LegalDocument.PrivacyPolicy.content).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun appSettingsLinkToMinorModeAndIdentity() {
        val opened = mutableListOf<String>()
        compose.setContent { AppSettingsScreen({}, { opened += "minor-mode" }, { opened += "identity" }) }
        compose.onNodeWithTag("app-settings-minor-mode").performClick()
        compose.onNodeWithTag("app-settings-identity").performClick()
        // Each row calls its own callback, in click order.
        assertEquals(listOf("minor-mode", "identity"), opened)
    }

    @Test
    fun malformedIdNumberKeepsSubmitDisabled() {
        compose.setContent { IdentityScreen(viewModel, onBack = {}, onSupport = {}) }
        fillIdentity("11010519491231002")
        // Seventeen characters keep submit disabled even with the name filled and consent ticked.
        compose.onNodeWithTag("identity-submit").assertIsNotEnabled()
    }

    private fun showMinorModeAndEnable() {
        compose.setContent { MinorModeScreen(viewModel, onBack = {}, onSupport = {}) }
        awaitTag("minor-mode-confirmation")
        // The PIN goes into both the PIN and confirmation fields to turn the mode on.
        type("minor-mode-pin", "1234")
        type("minor-mode-confirmation", "1234")
        compose.onNodeWithTag("minor-mode-submit").performClick()
        awaitText("未成年人模式已开启")
    }

    @Test
    fun minorModeTurnsOnAndOffWithItsPin() {
        showMinorModeAndEnable()
        // With the mode on, only the PIN is typed to turn it off, and the confirmation field
        // returns once it is off.
        type("minor-mode-pin", "1234")
        compose.onNodeWithTag("minor-mode-submit").performClick()
        awaitText("未成年人模式已关闭")
        awaitTag("minor-mode-confirmation")
    }

    @Test
    fun wrongPinShowsItsMessage() {
        showMinorModeAndEnable()
        type("minor-mode-pin", "9999")
        compose.onNodeWithTag("minor-mode-submit").performClick()
        // Any PIN other than the 1234 set above gets the wrong-password message.
        awaitText("密码不正确，请重试。")
    }
}
