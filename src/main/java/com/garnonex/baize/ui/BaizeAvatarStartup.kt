/*
 * Reads the bundled avatar HTML on a background pool and starts WebView ahead of use, so a later
 * read can return the page quickly. prepare launches both tasks once, and read calls prepare,
 * blocks for the HTML, then waits briefly for warm-up. The warmed future completes on success, on
 * error, or when the start call throws.
 */
package com.garnonex.baize.ui

import android.content.Context
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import androidx.webkit.WebViewStartupException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** 在进入头像页之前预读内置 HTML 并预热 WebView。 */
object BaizeAvatarStartup {
    private var source: CompletableFuture<String>? = null
    private val executor = Executors.newCachedThreadPool()
    private val warmed = CompletableFuture<Unit>()

    /** 启动 WebView 与内置文件预读，可重复安全调用，只会有一次实际读取。 */
    @Synchronized
    fun prepare(context: Context) {
        if (source != null) return
        val applicationContext = context.applicationContext
        source = CompletableFuture.supplyAsync(
            { applicationContext.assets.open("BaizeHomeV9.html").bufferedReader().use { it.readText() } },
            executor
        )

        // Any exception from building the config or starting WebView still completes warmed, so
        // read cannot wait on it.
        runCatching {
            val startupConfig = WebViewStartUpConfig.Builder(executor)
                .setShouldRunUiThreadStartUpTasks(false)
                .build()
            WebViewCompat.startUpWebView(
                applicationContext,
                startupConfig,
                object : WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
                    override fun onResult(result: WebViewStartUpResult) {
                        warmed.complete(Unit)
                    }

                    override fun onError(error: WebViewStartupException) {
                        warmed.complete(Unit)
                    }
                }
            )
        }.onFailure { warmed.complete(Unit) }
    }

    /** 返回预读的 HTML；等待 WebView 预热最多三秒。 */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun read(context: Context): String {
        prepare(context)
        // Blocks until the read finishes; a failed read is rethrown, wrapped in
        // ExecutionException, on this and every later call.
        val html = requireNotNull(source).get()
        // A timeout or failure here is swallowed, and the HTML is returned either way.
        runCatching { warmed.get(3, TimeUnit.SECONDS) }
        return html
    }
}
