/*
 * Drives the sign-in screen through registration, password login, code login, password reset and a
 * wrong password, all against TestBackend. Accounts are created through BaizeApi and then signed
 * out. The view model is built and shown only after it has finished restoring. Fields and buttons
 * are found by their visible labels, and verification codes are taken from the backend once its
 * log shows a message sent to the phone.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for the home page's cards, which sit below its 146dp top and hero image.
@Config(qualifiers = "w400dp-h900dp")
class AuthScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = TestBackend()
    private lateinit var viewModel: BaizeViewModel
    private val phone = "13800001234"

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** An account made through the app's api, then signed out here so the screen starts signed out. */
    private fun existingAccount(password: String = "secret1") {
        runBlocking { server.register(BaizeApi(server.store), phone, password) }
        server.store.token = ""
    }

    private fun showAuthScreen() {
        viewModel = BaizeViewModel(RuntimeEnvironment.getApplication())
        // Waits for restoring to end, so the screen is composed in its signed-out state.
        awaitValue(step = compose::waitForIdle) { viewModel.state.value.takeIf { !it.restoring } }
        compose.setContent {
            val state by viewModel.state.collectAsState()
            // The screen receives the state and the view model's actions as function references,
            // not the view model itself.
            AuthScreen(state, viewModel::login, viewModel::register, viewModel::sendSmsCode, viewModel::verifySmsCode, viewModel::resetPassword)
        }
    }

    /**
     * Matches editable fields by their label text; hasSetTextAction excludes other nodes that show
     * the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun acceptTermsAndOpen(card: String) {
        // Ticks the terms box on the page before opening a card. Registration instead accepts the
        // terms in its prompt.
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performClick()
        button(card).performClick()
    }

    /** Asks for a code for the phone typed in and types the one the backend sent. */
    private fun typeSmsCode() {
        // Records the log length so that only messages sent after this tap count, and an earlier
        // code for the same phone is ignored.
        val sent = server.log.size
        button("获取验证码").performClick()
        // Once a message to this phone shows up, the code is fetched with server.smsCode rather
        // than parsed from the log line.
        val code = awaitValue(step = compose::waitForIdle) { server.log.drop(sent).lastOrNull { it.startsWith("SMS to $phone ") }?.let { server.smsCode(phone) } }
        field("验证码").performTextInput(code)
    }

    /**
     * Waits for a signed-in user and returns its phone; the !! fails the test if the phone is
     * missing.
     */
    private fun signedInPhone(): String = awaitValue(step = compose::waitForIdle) { viewModel.state.value.user }.phone!!

    @Test
    fun registerAfterAcceptingTheTermsInThePrompt() {
        showAuthScreen()
        // Tapping register without prior consent opens the terms prompt, which the next step
        // accepts.
        button("注册").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        field("手机号").performTextInput(phone)
        typeSmsCode()
        field("密码").performTextInput("secret1")
        field("确认密码").performTextInput("secret1")
        button("注册").performClick()
        assertEquals(phone, signedInPhone())
    }

    @Test
    fun passwordLogin() {
        existingAccount()
        showAuthScreen()
        acceptTermsAndOpen("登录")
        button("密码登录").performClick()
        field("手机号").performTextInput(phone)
        field("密码").performTextInput("secret1")
        button("登录").performClick()
        assertEquals(phone, signedInPhone())
    }

    @Test
    fun smsCodeLogin() {
        existingAccount()
        showAuthScreen()
        acceptTermsAndOpen("登录")
        field("手机号").performTextInput(phone)
        typeSmsCode()
        button("登录").performClick()
        assertEquals(phone, signedInPhone())
    }

    @Test
    fun resetThenLoginWithTheNewPassword() {
        existingAccount("oldpass1")
        showAuthScreen()
        acceptTermsAndOpen("登录")
        button("密码登录").performClick()
        button("忘记密码").performClick()
        field("手机号").performTextInput(phone)
        typeSmsCode()
        field("新密码").performTextInput("newpass1")
        field("确认密码").performTextInput("newpass1")
        button("重置密码").performClick()
        // Reset success returns to password login with the phone and new password still filled in.
        awaitValue(step = compose::waitForIdle) { viewModel.state.value.authMessage?.takeIf { it.startsWith("密码已重置") } }
        button("登录").performClick()
        assertEquals(phone, signedInPhone())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        existingAccount()
        showAuthScreen()
        acceptTermsAndOpen("登录")
        button("密码登录").performClick()
        field("手机号").performTextInput(phone)
        field("密码").performTextInput("wrong-password")
        button("登录").performClick()
        // The error is first awaited in state, and only then is the page checked for the server's
        // message.
        awaitValue(step = compose::waitForIdle) { viewModel.state.value.error }
        compose.onNodeWithText("手机号或密码错误").assertExists()
    }
}
