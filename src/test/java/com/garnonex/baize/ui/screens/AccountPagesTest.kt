/*
 * Covers the account pages (profile, password, deletion, data export and support tickets) for an
 * account registered on TestBackend and signed in through BaizeViewModel. Waits advance the
 * compose main clock by 100 ms on each pass. Results are checked in the backend's first stored
 * account, read under its state lock, and in the view model's user.
 */
package com.garnonex.baize.ui.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import com.google.gson.JsonParser
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel
    private val phone = "13800001234"

    @Before
    fun start() {
        server.start()
        // This phone and password are the ones the password test types as the old password and
        // later uses to sign in.
        runBlocking { server.register(BaizeApi(server.store), phone, "secret1") }
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        awaitTrue { viewModel.state.value.user != null }
    }

    @After
    fun stop() = server.stop()

    private fun awaitTrue(condition: () -> Boolean) {
        // Each pass advances compose's clock by 100 ms. takeIf turns false into null, so
        // awaitValue keeps waiting until the condition holds.
        awaitValue(step = { compose.mainClock.advanceTimeBy(100) }) { condition().takeIf { it } }
    }

    private fun awaitNode(matcher: SemanticsMatcher) =
        awaitTrue { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Null once the account has been deleted, which the deletion test relies on.
     */
    private fun account() = synchronized(server.backend.state) { server.backend.state.accounts.firstOrNull() }

    @Test
    fun editedProfileIsSavedAndShownAgain() {
        compose.setContent { AccountProfileScreen(viewModel) {} }
        // Editing starts only after the profile has loaded.
        awaitTrue { viewModel.state.value.accountProfile != null }
        compose.onNodeWithTag("profile-style-rose").performClick()
        compose.onNodeWithTag("profile-name").performTextReplacement("小白")
        compose.onNodeWithTag("profile-save").performClick()
        awaitNode(hasTestTag("profile-message") and hasText("已保存"))
        assertEquals("小白", account()!!.nickname)
        assertEquals("rose", account()!!.avatarStyle)
        // The view model's user also shows the new name, so the save updates local state as well
        // as the backend.
        assertEquals("小白", viewModel.state.value.user?.displayName)
    }

    @Test
    fun changedPasswordSignsOutAndTheNewOneSignsIn() {
        compose.setContent { PasswordSettingsScreen(viewModel) {} }
        compose.onNodeWithTag("password-old").performTextReplacement("secret1")
        compose.onNodeWithTag("password-new").performTextReplacement("secret2")
        compose.onNodeWithTag("password-confirm").performTextReplacement("secret2")
        compose.onNodeWithTag("password-save").performClick()
        // The password change signs the user out. A fresh api then signs in with the new password
        // and must get the same account id.
        awaitTrue { viewModel.state.value.user == null }
        assertEquals(account()!!.id, runBlocking { BaizeApi(server.store).login(phone, "secret2") }.user.id)
    }

    @Test
    fun deletedAccountIsSignedOut() {
        compose.setContent { AccountSecurityScreen(viewModel, {}) {} }
        compose.onNodeWithTag("account-delete").performClick()
        compose.onNodeWithTag("account-delete-confirm").performClick()
        awaitTrue { viewModel.state.value.user == null }
        assertNull(account())
    }

    @Test
    fun exportWritesTheAccountsJson() {
        val file = File.createTempFile("baize-export", ".json").apply { deleteOnExit() }
        // A registry whose every launch answers at once with the temp file's Uri, so the export's
        // file request resolves to that file without any picker UI.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(file))
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { PrivacyScreen(viewModel) {} }
        }
        compose.onNodeWithTag("privacy-export").performClick()
        // The feedback node marks the end of the export; only then is the file parsed.
        awaitNode(hasTestTag("privacy-export-feedback"))
        val exported = JsonParser.parseString(file.readText()).asJsonObject
        assertEquals(account()!!.id, exported.getAsJsonObject("account").get("id").asString)
    }

    @Test
    fun filedTicketIsListed() {
        compose.setContent { SupportScreen(viewModel) {} }
        compose.onNodeWithTag("support-subject").performTextReplacement("设备没有声音")
        compose.onNodeWithTag("support-message").performTextReplacement("今天开机后一直没有声音")
        compose.onNodeWithText("提交售后工单").performClick()
        // Waits for the ticket in the backend first, then for the list row tagged with that
        // ticket's id.
        awaitTrue { account()!!.supportTickets.isNotEmpty() }
        awaitNode(hasTestTag("support-ticket-${account()!!.supportTickets.single().id}"))
        assertEquals("设备没有声音", account()!!.supportTickets.single().subject)
    }

    @Test
    fun tooShortSubjectIsRefusedByTheForm() {
        compose.setContent { SupportScreen(viewModel) {} }
        // A one-character subject must bring up the minimum-length message and disable submit, and
        // no ticket may reach the backend.
        compose.onNodeWithTag("support-subject").performTextReplacement("声")
        compose.onNodeWithTag("support-message").performTextReplacement("今天开机后一直没有声音")
        compose.onNodeWithText("标题至少 2 个字").assertExists()
        compose.onNodeWithText("提交售后工单").assertIsNotEnabled()
        assertTrue(account()!!.supportTickets.isEmpty())
    }
}
