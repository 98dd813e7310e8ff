/*
 * Checks how BaizeViewModel restores, rejects, keeps and clears a stored session. Each test first
 * stores a session through the app's api, then builds a fresh view model and waits until restoring
 * ends. The assertions then cover the user, the messages and the stored token.
 */
package com.garnonex.baize

import android.app.Application
import com.garnonex.baize.backend.TestBackend
import com.garnonex.baize.backend.awaitValue
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaizeViewModelSessionTest {
    private val server = TestBackend()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** Signs up through the app's api, which stores the session as a previous run would have. */
    private fun storedSession(): String = runBlocking { server.register(BaizeApi(server.store)).token }

    /**
     * takeIf yields null while restoring, so awaitValue keeps waiting until a state with restoring
     * false appears.
     */
    private fun BaizeViewModel.restored(): AppState = awaitValue { state.value.takeIf { !it.restoring } }

    @Test
    fun storedSessionRestoresTheUser() {
        storedSession()
        assertNotNull(BaizeViewModel(app).restored().user)
    }

    @Test
    fun rejectedStoredSessionIsCleared() {
        storedSession()
        // An unknown token gets a rejection from the backend, and the view model must then reset
        // the stored token to empty.
        server.store.token = "no-such-session"
        val rejected = BaizeViewModel(app).restored()
        assertNull(rejected.user)
        assertNotNull(rejected.authMessage)
        assertEquals("", server.store.token)
    }

    @Test
    fun restoreFailureKeepsTheSessionForARetry() {
        val token = storedSession()
        // With the server stopped, the restore fails without a rejection, so the token must
        // survive for a later retry.
        server.stop()
        val failed = BaizeViewModel(app).restored()
        assertNull(failed.user)
        assertNotNull(failed.sessionRestoreError)
        assertEquals(token, server.store.token)
    }

    @Test
    fun logoutClearsTheSessionHereAndOnTheBackend() {
        val token = storedSession()
        val viewModel = BaizeViewModel(app)
        assertNotNull(viewModel.restored().user)
        viewModel.logout()
        assertNull(viewModel.state.value.user)
        assertFalse(viewModel.state.value.restoring)
        assertEquals("", server.store.token)
        // The backend check is polled rather than asserted once, under the backend state's lock,
        // until the old token no longer has a session.
        awaitValue { synchronized(server.backend.state) { server.backend.state.session(token) == null }.takeIf { it } }
    }
}
