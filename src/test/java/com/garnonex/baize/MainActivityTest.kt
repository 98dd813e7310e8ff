package com.garnonex.baize

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestBackend()
    private val phone = "13800001234"

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun signInPassesTheIdentityGateToTheMainTabs() {
        // An account with a verified identity, signed out, so the app starts on the sign-in screen.
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api, phone, "secret1")
            api.verifyIdentity("张三", "11010519491231002X", true, "initial", api.captureMembershipScope())
        }
        server.store.token = ""
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitValue(15_000, compose::waitForIdle) { compose.onAllNodes(hasText("登录") and hasClickAction()).fetchSemanticsNodes().firstOrNull() }
            compose.onNodeWithContentDescription("同意用户协议和隐私政策").performClick()
            button("登录").performClick()
            button("密码登录").performClick()
            field("手机号").performTextInput(phone)
            field("密码").performTextInput("secret1")
            button("登录").performClick()
            awaitValue(15_000, compose::waitForIdle) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("main-navigation-bar")).fetchSemanticsNodes().firstOrNull() }
        }
    }
}
