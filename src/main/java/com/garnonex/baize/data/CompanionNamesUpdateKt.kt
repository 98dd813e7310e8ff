/*
 * Checks edited companion names and turns them into an update, and applies a saved nickname as the
 * display name of the matching device.
 */
package com.garnonex.baize.data

fun companionNamesUpdate(
    nickname: String,
    callName: String,
    originalCallName: String,
): CompanionNamesUpdate? {
    val trimmedNickname = nickname.trim()
    val call = callName.trim()
    if (trimmedNickname.isEmpty()) return null
    // A call name that was set before cannot be cleared, so blanking it returns null instead of an
    // update with no call name.
    if (call.isEmpty() && originalCallName.isNotBlank()) return null
    return CompanionNamesUpdate(
        trimmedNickname,
        call.takeIf(String::isNotEmpty),
    )
}

fun BaizeDevice.applyingCompanionNames(settings: DeviceSettings): BaizeDevice =
    if (id == settings.deviceId) copy(displayName = settings.baizeNickname) else this
