package com.garnonex.baize.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns the home avatar WebView: loads the page, then passes the configuration and the
 * interactions to window.BaizeAvatar. ready and failed are Compose state, so the avatar redraws
 * when the page finishes or breaks.
 */
internal class BaizeAvatarController {
    var ready by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    private var webView: WebView? = null
    private var configuration: String? = null

    /** Builds the WebView for the given page; a WebView that can't be built marks the controller failed. */
    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context, html: String): WebView? = runCatching {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    if (failed) return
                    // The page has defined window.BaizeAvatar by now, so the latest configuration
                    // is sent again before the avatar is shown.
                    configuration?.let { view.evaluateJavascript(it, null) }
                    ready = true
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) fail()
                }

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    fail()
                    return true
                }
            }
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        }
    }.onSuccess { webView = it }.getOrElse {
        failed = true
        null
    }

    /** The page animates only while animation is on and the screen is resumed. */
    fun configure(
        theme: BaizeAvatarTheme,
        animated: Boolean,
        resumed: Boolean,
        companion: CompanionVisual,
        reduceMotion: Boolean,
    ) {
        val script = baizeAvatarConfiguration(theme, animated && resumed, reduceMotion, companion)
        if (script == configuration) return
        configuration = script
        if (ready) webView?.evaluateJavascript(script, null)
    }

    /** Pauses the WebView's timers and rendering while the screen is not resumed. */
    fun setResumed(resumed: Boolean) {
        val view = webView ?: return
        if (resumed) view.onResume() else view.onPause()
    }

    fun interact(interaction: BaizeAvatarInteraction) {
        if (ready) webView?.evaluateJavascript(baizeAvatarInteraction(interaction), null)
    }

    fun dispose() {
        webView?.destroy()
        webView = null
        ready = false
    }

    private fun fail() {
        failed = true
        ready = false
    }
}
