/*
 * Holds the daily fortune screen state as immutable copies. beginning() bumps the generation, and
 * the caller keeps that number. received, cancelled and failed act only while their request still
 * equals the generation.
 */
package com.garnonex.baize.data

/** 今日灵签首页状态；自动读取与手动重试共享显式请求代次，避免过期响应覆盖当前刷新结果。 */
data class DailyFortuneState(
    val response: DailyFortuneResponse? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val retryDraw: Boolean = false,
    val generation: Long = 0
) {
    fun beginning(draw: Boolean) = copy(
        isLoading = true,
        error = null,
        retryDraw = draw,
        generation = generation + 1
    )

    fun received(value: DailyFortuneResponse, request: Long): DailyFortuneState =
        if (request != generation) this
        else copy(response = value.validated(), isLoading = false, error = null)

    /**
     * Raising the generation makes every in-flight request stale, so its later result is dropped.
     */
    fun interrupted() = copy(isLoading = false, generation = generation + 1)

    fun cancelled(request: Long) = if (request == generation) copy(isLoading = false) else this

    fun failed(message: String, request: Long) =
        if (request == generation) copy(isLoading = false, error = message) else this
}
