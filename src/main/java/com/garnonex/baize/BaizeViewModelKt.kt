/*
 * Gives a failure's message, or a fixed fallback when it is null or blank.
 */
package com.garnonex.baize

internal fun Throwable.userMessage(): String {
    return message?.takeIf { it.isNotBlank() } ?: "网络请求失败，请稍后重试"
}
