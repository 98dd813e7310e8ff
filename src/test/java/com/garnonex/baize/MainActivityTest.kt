/*
 * Drives MainActivity end to end under Robolectric against a TestBackend started before each test.
 * Accounts are created through BaizeApi with the backend's shared store, so the activity starts
 * signed in, or signed out once the token is blanked. await polls for up to 15 seconds, idling
 * Compose between checks. The tests cover sign-in reaching the main tabs and profile and
 * device-settings rows opening their pages.
 */
package com.garnonex.baize

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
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
        // Lifecycle keeps one AndroidViewModelFactory a JVM, holding the Application it was first made with;
        // each Robolectric test has its own Application, so MainActivity's view model is made from this one's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() = server.stop()

    /**
     * Requiring a click action keeps plain text with the same label, such as a title, from
     * matching.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Registers an account with a verified identity through the app's api, which keeps its token. */
    private fun verifiedAccount(): BaizeApi = BaizeApi(server.store).also { api ->
        runBlocking {
            server.register(api, phone, "secret1")
            api.verifyIdentity("张三", "11010519491231002X", true, "initial", api.captureMembershipScope())
        }
    }

    private val navigationBar = hasTestTag("main-navigation-bar")

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * takeIf turns false into null so awaitValue keeps waiting; the result is true once the
     * condition holds.
     */
    private fun await(condition: () -> Boolean): Boolean = awaitValue(15_000, compose::waitForIdle) { condition().takeIf { it } }

    @Test
    fun signInPassesTheIdentityGateToTheMainTabs() {
        // An account with a verified identity, signed out, so the app starts on the sign-in screen.
        verifiedAccount()
        // Blanking the stored token signs the app out while the account stays registered.
        server.store.token = ""
        ActivityScenario.launch(MainActivity::class.java).use {
            await { shown(hasText("登录") and hasClickAction()) }
            compose.onNodeWithContentDescription("同意用户协议和隐私政策").performClick()
            button("登录").performClick()
            button("密码登录").performClick()
            field("手机号").performTextInput(phone)
            field("密码").performTextInput("secret1")
            // The same sign-in label is clicked twice: first on the opening screen after ticking
            // the agreement, then to submit the filled form.
            button("登录").performClick()
            await { shown(navigationBar) }
        }
    }

    /** Starts MainActivity signed in to a verified account with one bound device, on the main tabs. */
    private fun launchSignedIn(use: (ActivityScenario<MainActivity>) -> Unit) {
        // A bound device and the stored token let the activity open straight onto the main tabs.
        runBlocking { server.bindDevice(verifiedAccount()) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await { shown(navigationBar) }
            use(scenario)
        }
    }

    @Test
    fun profileTabOpensEachOfItsPagesAndComesBack() = launchSignedIn { scenario ->
        button("我的").performClick()
        listOf(
            "profile-account" to "账号与安全", "profile-membership-row" to "会员记录", "profile-devices" to "管理幼灵",
            "profile-dialogues" to "对话记录", "profile-memory" to "幼灵记忆", "profile-spirit" to "灵力明细",
            "profile-support" to "帮助与售后", "profile-privacy" to "隐私与数据", "profile-settings" to "未成年人模式",
            "profile-about" to "关于白泽",
        ).forEach { (row, title) ->
            await { shown(hasTestTag(row)) }
            // Scrolling first reaches rows below the fold of the 900 dp high window.
            compose.onNodeWithTag(row).performScrollTo().performClick()
            // The navigation bar vanishing and the title appearing together confirm a detail page
            // replaced the tabs. Substring matching allows titles with extra text.
            await { !shown(navigationBar) && shown(hasText(title, substring = true)) }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            await { shown(navigationBar) }
        }
    }

    @Test
    fun deviceSettingsRowsOpenTheirOwnPages() = launchSignedIn { scenario ->
        compose.onNodeWithContentDescription("更多功能").performClick()
        button("幼灵设置").performClick()
        // Each page is titled after its row and leads with that row's section, so its own name shows twice.
        listOf("settings-names" to "名字与称呼", "settings-sound" to "声音与亮度").forEach { (row, title) ->
            await { shown(hasTestTag(row)) }
            compose.onNodeWithTag(row).performClick()
            await { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().size == 2 }
            // This loop does not wait for the bar after going back. The next iteration's wait for
            // its row tag covers the return.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
    }
}
