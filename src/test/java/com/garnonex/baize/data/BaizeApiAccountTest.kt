/*
 * Runs account calls from BaizeApi against the local backend: register and login store their token
 * in the shared store, a failed login comes back as an ApiException with the server's status,
 * message and code, logout ends the token, and a null avatar in a profile update removes the saved
 * one.
 */
package com.garnonex.baize.data

import com.garnonex.baize.backend.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaizeApiAccountTest {
    private val backend = TestBackend()
    private lateinit var api: BaizeApi

    @Before
    fun setUp() {
        backend.start()
        api = BaizeApi(backend.store)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun aRegisteredPhoneSignsInWithItsPassword() = runBlocking {
        val registered = backend.register(api, "13800001234", "secret1")
        // Registering saves the new token in the store.
        assertEquals(registered.token, backend.store.token)
        val login = api.login("13800001234", "secret1")
        assertEquals(registered.user.id, login.user.id)
        // A login replaces the token with its own.
        assertEquals(login.token, backend.store.token)
    }

    @Test
    fun aWrongPasswordGivesTheServersMessageAndCode() = runBlocking {
        backend.register(api, "13800001234", "secret1")
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
        val error = assertThrows(ApiException::class.java) { runBlocking { api.login("13800001234", "secret2") } }
        assertEquals(401, error.statusCode)
        assertEquals("手机号或密码错误", error.message)
        assertEquals("invalid_credentials", error.code)
    }

    @Test
    fun loggingOutEndsTheToken() = runBlocking {
        backend.register(api)
        // The scope is captured before logout, so me() is sent with the token that was just ended.
        val scope = api.captureMembershipScope()
        api.logout(scope)
        val error = assertThrows(ApiException::class.java) { runBlocking { api.me(scope) } }
        assertTrue(error.invalidatesSession())
    }

    @Test
    fun removingTheAvatarSendsAnExplicitNull() = runBlocking {
        backend.register(api)
        api.updateProfile("小白", "sage", "data:image/png;base64,AAAA")
        // Passing null clears the avatar, while the style given alongside it is kept.
        val removed = api.updateProfile("小白", "sage", null)
        assertNull(removed.profile.avatarDataUrl)
        assertEquals("sage", removed.profile.avatarStyle)
    }
}
