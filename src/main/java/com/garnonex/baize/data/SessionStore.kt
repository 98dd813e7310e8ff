/*
 * Keeps the API session in private shared preferences: the token, the base URL and the selected
 * device id. The token is stored only in encrypted form through a lazily created TokenVault, and
 * an old plaintext entry is migrated on first read. The base URL is checked when read, not when
 * written, so a bad stored value is replaced by the default on its next read.
 */
package com.garnonex.baize.data

import android.content.Context
import android.content.SharedPreferences
import java.net.URI

class SessionStore(
    context: Context,
    membershipFixture: Boolean = false,
) : ApiSessionState {
    private val fixtureEnabled = false
    private var fixtureToken: String? = null
    private val prefs: SharedPreferences = context.getSharedPreferences("baize_session", Context.MODE_PRIVATE)
    private val tokenVault by lazy { TokenVault(context) }

    override var token: String
        get() {
            if (fixtureEnabled) return fixtureToken.orEmpty()
            val encrypted = prefs.getString("token_encrypted", null)
            if (!encrypted.isNullOrBlank()) {
                // If decryption throws, the unreadable entry is deleted and an empty token is
                // returned, so later reads find no token instead of failing again.
                return runCatching { tokenVault.decrypt(encrypted) }
                    .getOrElse {
                        prefs.edit().remove("token_encrypted").apply()
                        ""
                    }
            }

            // A plaintext token is moved into encrypted storage on first read.
            val legacy = prefs.getString("token", null)
            if (!legacy.isNullOrBlank()) {
                token = legacy
                prefs.edit().remove("token").apply()
            }
            return legacy.orEmpty()
        }
        set(value) {
            if (fixtureEnabled) {
                fixtureToken = value
                return
            }
            // Every write removes the plaintext key, and a blank value deletes the encrypted
            // entry, which is how clearSession ends the session.
            prefs.edit().apply {
                remove("token")
                if (value.isNotBlank()) {
                    putString("token_encrypted", tokenVault.encrypt(value))
                } else {
                    remove("token_encrypted")
                }
            }.apply()
        }

    override var baseUrl: String
        get() {
            if (fixtureEnabled) return "http://127.0.0.1:8875"
            val stored = prefs.getString("base_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
            val normalized = normalizeBaseUrl(stored)
            // Writes back only when normalizing changed the value; for example, a stored http URL
            // is saved as DEFAULT_BASE_URL.
            if (normalized != stored) prefs.edit().putString("base_url", normalized).apply()
            return normalized
        }
        set(value) {
            if (fixtureEnabled) return
            // Only trailing slashes are trimmed here; the scheme and host check happens in the
            // getter.
            prefs.edit().putString("base_url", value.trimEnd('/')).apply()
        }

    var selectedDeviceId: String?
        get() = prefs.getString("selected_device_id", null)
        set(value) {
            prefs.edit().apply {
                if (!value.isNullOrBlank()) putString("selected_device_id", value)
                else remove("selected_device_id")
            }.apply()
        }

    fun clearSession() {
        token = ""
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.example"

        internal fun normalizeBaseUrl(value: String): String {
            val normalized = value.trimEnd('/')
            val trusted = runCatching {
                val uri = URI(normalized)
                uri.scheme == "https" && !uri.host.isNullOrBlank()
            }.getOrDefault(false)
            return if (trusted) normalized else DEFAULT_BASE_URL
        }
    }
}
