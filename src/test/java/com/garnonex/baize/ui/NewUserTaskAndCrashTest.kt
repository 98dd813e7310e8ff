/*
 * Checks the new user task page and the upload of a saved crash against TestBackend. One test
 * binds a device and expects the dialogue step to show as done. Another saves an uncaught failure
 * and expects it to reach the backend after sign-in, with the local file removed. The third walks
 * each step and records the route its button hands to the navigation callback.
 */
package com.garnonex.baize.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.ui.screens.NewUserTaskScreen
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
class NewUserTaskAndCrashTest {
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
    fun taskPageMarksTheBoundDeviceAndItsDialogueDone() {
        runBlocking { BaizeApi(server.store).let { server.register(it); server.bindDevice(it) } }
        val viewModel = BaizeViewModel(app)
        awaitValue { viewModel.state.value.selectedDevice }
        compose.setContent { NewUserTaskScreen(viewModel, {}, {}) }
        // Waits until progress exists and has stopped loading, and only then reads hasDialogue.
        awaitValue { viewModel.state.value.newUserTaskProgress?.takeIf { !it.loading } }
        assertEquals(true, viewModel.state.value.newUserTaskProgress?.hasDialogue)
        compose.onNodeWithText("第一次相伴已经完成").assertExists()
    }

    @Test
    fun savedCrashIsUploadedAfterSignIn() {
        runBlocking { server.register(BaizeApi(server.store)) }
        // The application installed CrashReporter; an uncaught failure is saved for the next run.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Creating the view model for the signed-in account is enough to start the upload; the
        // instance is not kept.
        BaizeViewModel(app)
        // The backend's crash list is read under the same state lock the other tests use for
        // backend records.
        val report = awaitValue { synchronized(server.backend.state) { server.backend.state.crashReports.firstOrNull() } }
        assertEquals("boom", report.body.get("message").asString)
        assertEquals("java.lang.IllegalStateException", report.body.get("error_type").asString)
        // The upload is treated as complete only once the saved file is gone. takeIf turns false
        // into null, so the wait continues.
        awaitValue { app.fileList().none { it == "pending_crash.json" }.takeIf { it } }
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun eachStepHandsOnItsRoute() {
        runBlocking { server.register(BaizeApi(server.store)) }
        val viewModel = BaizeViewModel(app)
        awaitValue { viewModel.state.value.user }
        val routes = mutableListOf<String>()
        // Every route passed to the navigation callback is appended in click order.
        compose.setContent { NewUserTaskScreen(viewModel, { routes += it }, {}) }
        awaitValue { runCatching { compose.onNodeWithText("添加幼灵").assertExists() }.getOrNull() }
        // The add step is clicked while no device is bound, which produces the first route, "add".
        compose.onNodeWithText("添加幼灵").performScrollTo().performClick()
        // With the seeded device bound (it has dialogues and diaries), each done step opens its page.
        viewModel.bindDevice("314159")
        val device = awaitValue { viewModel.state.value.selectedDevice }
        awaitValue { runCatching { compose.onNodeWithText("第一次相伴已经完成").assertExists() }.getOrNull() }
        for (action in listOf("查看${device.resolvedPetName}", "查看对话记录", "查看陪伴日记")) {
            compose.onNodeWithText(action).performScrollTo().performClick()
        }
        // Expected order: the add route, then the device page, the dialogue list and the diary
        // list, each carrying the bound device's id.
        assertEquals(listOf("add", "device/${device.id}", "list/dialogue/${device.id}", "list/diary/${device.id}"), routes)
    }
}
