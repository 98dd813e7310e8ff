/*
 * Small model rules: a membership exemption check, merging a realtime payload into a device,
 * profile name validation and diary backfill merging.
 */
package com.garnonex.baize.data

/**
 * Membership decides when present; otherwise spiritPower, then energy, is checked, and missing
 * data counts as not exempt.
 */
val BaizeUser.membershipConsumptionExempt: Boolean
    get() = membership?.consumptionExempt ?: ((spiritPower ?: energy)?.consumptionExempt == true)

/**
 * Most fields keep their current value when the payload field is null, but the four battery fields
 * are always taken from the payload, so a payload without battery data replaces them.
 */
fun BaizeDevice.applying(payload: RealtimePayload): BaizeDevice = copy(
    displayName = payload.displayName ?: displayName,
    productCode = payload.productCode ?: productCode,
    productDisplayName = payload.productDisplayName ?: productDisplayName,
    onlineStatus = payload.onlineStatus ?: onlineStatus,
    activityStatus = payload.activityStatus ?: activityStatus,
    privacyMuted = payload.privacyMuted ?: privacyMuted,
    batteryPercent = payload.batteryPercent,
    batterySupported = payload.batterySupported,
    batteryUpdatedAt = payload.batteryUpdatedAt,
    batteryFresh = payload.batteryFresh,
    firmwareVersion = payload.firmwareVersion ?: firmwareVersion,
    lastOnlineAt = payload.lastOnlineAt ?: lastOnlineAt
)

/**
 * Trims, then counts code points so a surrogate pair counts once: " ab " gives 2 and passes, while
 * blank or 21-code-point names fail.
 */
fun validProfileName(value: String): Boolean {
    val name = value.trim()
    return name.codePointCount(0, name.length) in 1..20 &&
        name.codePoints().noneMatch {
            // Control, format and lone surrogate characters reject the whole name.
            Character.getType(it) == Character.CONTROL.toInt() ||
                Character.getType(it) == Character.FORMAT.toInt() ||
                Character.getType(it) == Character.SURROGATE.toInt()
        }
}

/**
 * With reset, incoming wins even when null; otherwise a null incoming keeps current.
 */
fun mergeDiaryHistoryBackfill(
    current: DiaryHistoryBackfill?,
    incoming: DiaryHistoryBackfill?,
    reset: Boolean
): DiaryHistoryBackfill? = if (reset) incoming else incoming ?: current
