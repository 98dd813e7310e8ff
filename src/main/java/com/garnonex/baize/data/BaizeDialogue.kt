/*
 * Holds one user-and-reply exchange, plus a display form of its user text.
 */
package com.garnonex.baize.data

data class BaizeDialogue(
    val id: String,
    val sourceDeviceId: String? = null,
    val sessionId: String? = null,
    val userText: String,
    val baizeText: String,
    val emotion: String?,
    val createdAt: String
) {
    /**
     * Text whose trimmed form starts with either device-action marker maps to a fixed phrase; any
     * other text returns as is, untrimmed.
     */
    val userDisplayText: String
        get() = when {
            userText.trim().startsWith("【设备动作：摸头】") -> "（摸了摸头）"
            userText.trim().startsWith("【设备动作：被摇晃】") -> "（轻轻摇了摇）"
            else -> userText
        }
}
