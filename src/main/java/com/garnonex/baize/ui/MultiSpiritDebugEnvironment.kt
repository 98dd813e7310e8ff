/*
 * Holds debug hooks that do nothing: disabled, no initial tab, state or client, and configure
 * ignores its intent.
 */
package com.garnonex.baize.ui

import android.content.Intent
import com.garnonex.baize.AppState
import okhttp3.OkHttpClient

internal object MultiSpiritDebugEnvironment {
    const val enabled = false
    val initialTab: String? = null

    fun initialState(): AppState? = null

    fun configure(intent: Intent) = Unit

    fun client(): OkHttpClient? = null
}
