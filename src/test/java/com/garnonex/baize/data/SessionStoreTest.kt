/*
 * Checks that SessionStore keeps a server address only when it uses https, dropping the trailing
 * slash, and otherwise falls back to DEFAULT_BASE_URL; and that the token never appears as plain
 * text in the preferences file.
 */
package com.garnonex.baize.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test
    fun onlyHttpsServerAddressesAreKeptAndTheTokenIsStoredEncrypted() {
        val context = RuntimeEnvironment.getApplication()
        val store = SessionStore(context)
        store.baseUrl = "https://baize.example/"
        assertEquals("https://baize.example", store.baseUrl)
        store.baseUrl = "http://baize.example"
        assertEquals(SessionStore.DEFAULT_BASE_URL, store.baseUrl)

        store.token = "secret-token"
        val saved = context.getSharedPreferences("baize_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(saved.contains("secret-token"))
        // A second SessionStore instance reads the token back, so the value comes from storage and
        // not from the first object's memory.
        assertEquals("secret-token", SessionStore(context).token)
    }
}
