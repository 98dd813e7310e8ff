package com.garnonex.baize.ui

/** 发送给 WebView 头像的交互动作。 */
enum class BaizeAvatarInteraction(val wireValue: String) {
    /**
     * wireValue is the string passed to interact() in the page script and must match what the page
     * expects.
     */
    Happy("happy"),
    Thinking("thinking")
}
