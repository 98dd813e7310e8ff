/*
 * Checks a decoded daily fortune response and returns it unchanged, or throws IOException with a
 * retry message. Three checks must all pass: the date, the drawn flag against the fortune, and the
 * fortune's text fields.
 */
package com.garnonex.baize.data

import java.io.IOException
import java.time.LocalDate

data class DailyFortuneResponse(
    val date: String? = null,
    val drawn: Boolean? = null,
    val fortune: DailyFortune? = null      // 未抽取时为 null
) {
    fun validated(): DailyFortuneResponse {
        val validDate = date?.let {
            // Length 10 plus an exact parse-and-print round trip accepts only the yyyy-MM-dd form,
            // and a parse failure counts as invalid instead of throwing.
            it.length == 10 && runCatching {
                LocalDate.parse(it).toString() == it
            }.getOrDefault(false)
        } == true
        val validFortune = fortune?.let { item ->
            listOf(item.id, item.title, item.message, item.suggestion).all { text ->
                !text.isNullOrBlank() && text.length <= 500
            }
        } ?: true
        // A null drawn always fails; true requires a fortune and false requires none.
        val consistent = drawn != null && drawn == (fortune != null)
        if (!validDate || !consistent || !validFortune) throw IOException("今日灵签暂时无法读取，请重试。")
        return this
    }
}
