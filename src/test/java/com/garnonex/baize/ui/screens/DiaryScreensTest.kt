/*
 * Exercises the diary tab, the diary detail, and the dialogue, memory and energy lists under
 * Robolectric against a TestBackend seeded with device dev_baize_01. Most tests register an
 * account, bind that device through BaizeApi, build BaizeViewModel and wait until it has a
 * selected device before composing. Waiting is done by waitFor, which idles the main looper inside
 * compose.waitUntil. Results are checked both on screen and in the backend state. The state is
 * read under a lock on itself, the same lock the server holds while answering.
 */
package com.garnonex.baize.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.MemoryRecord
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.DiarySelectedState
import java.time.Instant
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiaryScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = TestBackend()
    /**
     * A getter, so each use reads Robolectric's current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val deviceId = "dev_baize_01"

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** A signed-in account with the seeded device bound, and the app's view model once it shows that device. */
    private fun signedInWithDevice(): BaizeViewModel {
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api)
        }
        val viewModel = BaizeViewModel(app)
        // awaitValue returns once selectedDevice is non-null, that is, once the account and its
        // bound device have been read.
        awaitValue { viewModel.state.value.selectedDevice }
        return viewModel
    }

    // The main looper is idled too: the app's coroutines resume there after each response.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * substring = true, so text inside a longer string also counts, such as "2 段对话" within a
     * heading.
     */
    private fun textShown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Copies the device's memories while holding the backend state lock, so the server can't
     * change the list mid-read. Throws if the device is missing.
     */
    private fun memories(): List<MemoryRecord> = synchronized(server.backend.state) { server.backend.state.devices.byId(deviceId)!!.memories.toList() }

    @Test
    fun calendarMarksTheDiaryDayAndOpensItsDiary() {
        val viewModel = signedInWithDevice()
        // Yesterday is the day that should carry a diary in the seeded data.
        val yesterday = diaryToday().minusDays(1)
        // Null shows the diary tab. The tab's open callback stores the device and diary id, which
        // swaps the content to DiaryDetailScreen.
        var opened by mutableStateOf<Pair<String, String>?>(null)
        compose.setContent {
            val diary = opened
            if (diary == null) {
                DiaryScreen(viewModel, null, { device, id -> opened = device to id }, {}, { _, _, _ -> })
            } else {
                DiaryDetailScreen(viewModel, diary.first, diary.second, null, null) {}
            }
        }
        // Under the Compose test's dispatcher the first read can land while the week strip is still being
        // composed, and that update is then not shown; coming back to the screen reads the day again.
        runCatching { compose.waitUntil(3_000) { shadowOf(Looper.getMainLooper()).idle(); textShown("今天的对话正在记录") } }.onFailure {
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        }
        waitFor { textShown("今天的对话正在记录") }
        // Yesterday is in the week shown, or (on a Monday) in the one before.
        if (compose.onAllNodesWithTag("diary-day-$yesterday").fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithTag("diary-week-previous").performClick()
        }
        // singleOrNull keeps the wait going until exactly one node has that tag and its content
        // description says the day already has a diary.
        waitFor {
            compose.onAllNodesWithTag("diary-day-$yesterday").fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrNull(SemanticsProperties.ContentDescription)?.any { "已有日记" in it } == true
        }
        compose.onNodeWithTag("diary-day-$yesterday").performClick()
        waitFor { textShown("疲惫的一天") }
        // Opening the full diary calls the open callback, so the detail screen replaces the tab.
        compose.onNodeWithTag("diary-open").performScrollTo().performClick()
        waitFor { textShown("我讲了一个山里的故事，主人慢慢睡着了。") }
        // The callback received the seeded device id, so the detail screen was built for that
        // device.
        assertEquals(deviceId, opened?.first)
    }

    @Test
    fun comingBackToTheTabReadsTheDayAgainWhenTheDeviceArrivedAfterTheTab() {
        runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api)
        }
        // The tab is shown before the app has read the account and its device.
        val viewModel = BaizeViewModel(app)
        // Composed at once, without awaiting the user as signedInWithDevice does.
        compose.setContent { DiaryScreen(viewModel, null, { _, _ -> }, {}, { _, _, _ -> }) }
        waitFor { textShown("今天的对话正在记录") }
        // Counts GET requests for this device's diaries in the server log. The space after
        // "diaries" excludes longer paths that share the prefix.
        fun dayReads() = server.log.count { it.startsWith("GET /api/app/devices/$deviceId/diaries ") }
        // The baseline is taken after the first read, so only a read triggered by returning to the
        // tab makes the count grow.
        val reads = dayReads()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { dayReads() > reads }
    }

    @Test
    fun olderDiaryRowIsReadAsALegacyDiaryWithItsText() {
        // A day three days back. take(7) of its ISO form is the yyyy-MM month that the page
        // request also needs.
        val day = diaryToday().minusDays(3).toString()
        // Calls BaizeApi directly without any screen: it reads the page for that day, then the
        // detail of the day's single diary through cachedDiaryDetail.
        val (state, detail) = runBlocking {
            val api = BaizeApi(server.store)
            server.register(api)
            server.bindDevice(api)
            val page = api.diaryPage(deviceId, date = day, month = day.take(7), limit = 100)
            page.selectedState to api.cachedDiaryDetail(deviceId, page.items.single { it.date == day }.id)
        }
        // The selected day is in the LegacyStable state, and the detail splits the seeded text
        // into two body paragraphs.
        assertTrue(state is DiarySelectedState.LegacyStable)
        assertEquals(listOf("傍晚主人问我喜不喜欢下雨。", "我说喜欢，雨声很安静。"), detail?.bodyParagraphs)
    }

    @Test
    fun dialogueListShowsTheDialoguesOfItsDate() {
        val viewModel = signedInWithDevice()
        compose.setContent {
            // The last argument is the date filter, set to yesterday, so only that date's
            // dialogues should be listed.
            ListContentScreen(viewModel, "dialogue", deviceId, {}, { _, _ -> }, diaryToday().minusDays(1))
        }
        waitFor { textShown("2 段对话") }
        compose.onNodeWithText("我：今天有点累").assertExists()
        compose.onNodeWithText("我：给我讲个故事").assertExists()
        // A dialogue from another date must not appear.
        assertEquals(0, compose.onAllNodesWithText("我：早上好").fetchSemanticsNodes().size)
    }

    @Test
    fun memoryIsAddedEditedAndForgotten() {
        val viewModel = signedInWithDevice()
        compose.setContent { ListContentScreen(viewModel, "memory", deviceId, {}, { _, _ -> }, null) }
        waitFor { textShown("主人喜欢听睡前故事") }
        compose.onNodeWithTag("memory-add").performClick()
        // Picks the selectable type chip labelled 经历. The assertion below checks that this chip
        // saves the type "event".
        compose.onNode(hasText("经历") and isSelectable()).performClick()
        compose.onNodeWithTag("memory-draft").performTextReplacement("主人喜欢蓝色")
        compose.onNodeWithTag("memory-save").performClick()
        // Waits on the backend rather than the screen, so the new memory's server-assigned id can
        // be read next.
        waitFor { memories().any { it.content == "主人喜欢蓝色" } }
        val id = memories().single { it.content == "主人喜欢蓝色" }.id
        assertEquals("event", memories().single { it.id == id }.type)
        // Edit buttons are tagged with the memory id, so the list must first reload with the new
        // item.
        waitFor { compose.onAllNodesWithTag("memory-edit-$id").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithTag("memory-edit-$id").performScrollTo().performClick()
        compose.onNodeWithTag("memory-draft").performTextReplacement("主人最喜欢天蓝色")
        compose.onNodeWithTag("memory-save").performClick()
        waitFor { memories().single { it.id == id }.content == "主人最喜欢天蓝色" }
        // The editor closing and the new text appearing mean the list now shows the saved version.
        waitFor { compose.onAllNodesWithTag("memory-editor").fetchSemanticsNodes().isEmpty() && textShown("主人最喜欢天蓝色") }

        compose.onNodeWithTag("memory-delete-$id").performScrollTo().performClick()
        // Confirms in the dialog. The memory must then be gone from both the backend and the
        // screen.
        compose.onNodeWithText("忘记").performClick()
        waitFor { memories().none { it.id == id } && !textShown("主人最喜欢天蓝色") }
    }

    @Test
    fun loadingMoreDuringARefreshLeavesTheRefreshButtonWorking() {
        val viewModel = signedInWithDevice()
        synchronized(server.backend.state) {
            // Sixty extra memories give the list more than one page, so it offers memory-more.
            repeat(60) { server.backend.state.devices.byId(deviceId)!!.memories += MemoryRecord("mem_more_$it", "fact", "第${it}件事", Instant.now()) }
        }
        compose.setContent { ListContentScreen(viewModel, "memory", deviceId, {}, { _, _ -> }, null) }
        waitFor { compose.onAllNodesWithTag("memory-more").fetchSemanticsNodes().isNotEmpty() }
        // The server answers neither read until both are asked for.
        synchronized(server.backend.state) {
            compose.onNodeWithContentDescription("刷新").performClick()
            compose.onNodeWithTag("memory-more").performScrollTo().performClick()
        }
        // Passes once the refresh button is present again after the refresh and the load-more
        // overlapped.
        waitFor { compose.onAllNodesWithContentDescription("刷新").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun editingAStaleMemoryShowsTheConflict() {
        val viewModel = signedInWithDevice()
        compose.setContent { ListContentScreen(viewModel, "memory", deviceId, {}, { _, _ -> }, null) }
        waitFor { textShown("主人喜欢听睡前故事") }
        val memory = memories().single { it.content == "主人喜欢听睡前故事" }
        compose.onNodeWithTag("memory-edit-${memory.id}").performScrollTo().performClick()
        // Another client changes the memory after this screen read it.
        runBlocking { BaizeApi(server.store).updateMemory(deviceId, memory.id, "主人喜欢听童话故事", memory.revision.toString()) }
        compose.onNodeWithTag("memory-draft").performTextReplacement("主人喜欢听长故事")
        compose.onNodeWithTag("memory-save").performClick()
        // The stale save is refused with the conflict message, and the draft is kept.
        waitFor { textShown("这条记忆已更新。你的输入已保留，请先加载最新版本。") }
        // The other client's text remains, so the refused save changed nothing.
        assertEquals("主人喜欢听童话故事", memories().single { it.id == memory.id }.content)
    }

    @Test
    fun energyListShowsTheAccountsSpiritPowerEvents() {
        val viewModel = signedInWithDevice()
        // Sets the only account's spirit power to 60 before the check-in and item use below.
        synchronized(server.backend.state) { server.backend.state.accounts.single().spiritPower = 60 }
        runBlocking {
            val api = BaizeApi(server.store)
            // These two calls create the events the list must show: the check-in with +20, and the
            // item use.
            api.checkInSpiritPower()
            api.useSpiritPowerItem(api.spiritPowerItems().single().id)
        }
        compose.setContent { ListContentScreen(viewModel, "energy", deviceId, {}, { _, _ -> }, null) }
        waitFor { textShown("使用灵露") }
        compose.onNodeWithText("每日签到，获得灵露").assertExists()
        compose.onNodeWithText("+20").assertExists()
    }
}
