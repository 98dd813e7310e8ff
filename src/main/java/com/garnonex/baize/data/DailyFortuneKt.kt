/*
 * Formats a validated fortune response as share text over several lines.
 */
package com.garnonex.baize.data

fun DailyFortuneResponse.fortuneShareText(): String {
    validated()
    // A response without a fortune throws IllegalArgumentException instead of producing text.
    val fortune = requireNotNull(fortune) {
        "Only a received letter can be shared"
    }
    return buildString {
        appendLine("山海幼灵 · 每日灵签")
        appendLine(date)
        appendLine()
        appendLine(fortune.title)
        appendLine(fortune.message)
        appendLine()
        appendLine("今日小行动")
        // append, not appendLine, so the text ends without a trailing newline.
        append(fortune.suggestion)
    }
}
