/*
 * Turns intimacy, emotion, spirit-power and hardware-setting data into display text and
 * range-checked values. Missing or out-of-range fields produce null, false or placeholder text
 * instead of errors. canUseSpiritDewItem builds on knownSpiritBalance.
 */
package com.garnonex.baize.data

fun intimacyTitle(intimacy: UserIntimacy?): String =
    intimacy?.level?.trim()?.takeIf(String::isNotEmpty) ?: "亲密度待同步"

fun intimacySubtitle(intimacy: UserIntimacy?): String =
    when (intimacy?.level?.trim()) {
        "初识" -> "每一次聊天，都是新的靠近"
        "熟悉" -> "熟悉的声音，让陪伴更自然"
        "亲近" -> "日常的小事，也想和你分享"
        "默契" -> "有些心意，慢慢有了默契"
        // Because the level is trimmed, a whitespace-only level reaches the "" branch and gets the
        // same placeholder as null.
        null -> "相伴进度暂未同步"
        "" -> "相伴进度暂未同步"
        else -> "每一次相伴，都值得记住"
    }

/**
 * NaN and infinite values give null, and others are clamped, e.g. 1.4 becomes 1.0f.
 */
fun intimacyProgress(intimacy: UserIntimacy?): Float? =
    intimacy?.progress
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0, 1.0)
        ?.toFloat()

fun emotionLabel(emotion: String?): String? =
    when (emotion?.trim()?.lowercase()) {
        "happy" -> "开心"
        "sad" -> "难过"
        "angry" -> "生气"
        "scared" -> "害怕"
        "relaxed" -> "放松"
        "winking" -> "俏皮"
        "laughing" -> "开怀"
        "crying" -> "伤心"
        "loving", "love" -> "喜爱"
        "embarrassed" -> "害羞"
        "surprised" -> "惊喜"
        "shocked" -> "震惊"
        "thinking" -> "思考"
        "silly" -> "调皮"
        "confused" -> "疑惑"
        "relieved" -> "释然"
        "cool" -> "酷炫"
        "funny" -> "逗趣"
        "sleepy" -> "困倦"
        "delicious" -> "满足"
        "kissy" -> "亲昵"
        "confident" -> "自信"
        "neutral" -> "平静"
        else -> null
    }

fun knownSpiritBalance(power: UserSpiritPower?): KnownSpiritBalance? {
    if (power?.balanceKnown != true) return null
    // max takes precedence over dailyLimit, and a cap of zero or below gives null.
    val maximum = (power.max ?: power.dailyLimit)?.takeIf { it > 0 } ?: return null
    // A current value outside the cap, e.g. 120 with maximum 100, is treated as an unknown
    // balance.
    val current = power.current?.takeIf { it in 0..maximum } ?: return null
    return KnownSpiritBalance(current, maximum)
}

fun canUseSpiritDewItem(power: UserSpiritPower?, item: SpiritDewItem?): Boolean {
    val balance = knownSpiritBalance(power)
    if (balance == null || item == null) return false
    // The amount must fit the remaining headroom: with current 80 and maximum 100, amounts from 1
    // to 20 pass.
    return item.id?.isNotBlank() == true && item.amount > 0 && item.amount <= balance.maximum - balance.current
}

fun spiritPowerRules(power: UserSpiritPower?): String {
    val max = (power?.max ?: power?.dailyLimit)?.takeIf { it > 0 }
    val recovery = power?.recoveryPerHour?.takeIf { it >= 0 }
    val cost = power?.conversationCost?.takeIf { it > 0 }
    val resetHour = power?.productDayBoundaryHour?.takeIf { it in 0..23 }
    val lines = buildList {
        if (resetHour != null && max != null) add("· 每天北京时间 $resetHour 点回满至 $max 点")
        if (recovery != null && max != null) add("· 每经过 1 小时恢复 $recovery 点，最多恢复至 $max 点")
        if (cost != null) add("· 有效用户语音每开始 1 分钟消耗 $cost 点")
        // The pending line appears if any of the four values is missing, even alongside other
        // lines.
        if (max == null || recovery == null || cost == null || resetHour == null) add("· 规则待同步")
        // Integer division: max 100 and cost 3 give 33 minutes.
        if (max != null && cost != null) add("\n满灵力可支持约 ${max / cost} 分钟有效用户语音。")
    }
    return lines.joinToString("\n")
}

fun spiritCheckInMessage(response: SpiritPowerActionResponse): String =
    if (response.alreadyCheckedIn == true) {
        "今天已经签到，灵露在背包里等你。"
    } else {
        response.item?.takeIf { it.amount > 0 }?.let { "签到成功，获得灵露 ×1（恢复 ${it.amount} 点灵力）。" }
            ?: "签到成功，灵露已放入背包。"
    }

fun spiritUseMessage(response: SpiritPowerActionResponse): String =
    response.item?.takeIf { it.amount > 0 }?.let { "已使用灵露，恢复 ${it.amount} 点灵力。" } ?: "已使用灵露。"

fun UserIntimacy?.forDevice(deviceId: String?): UserIntimacy? =
    this?.takeIf { deviceId?.isNotBlank() == true && deviceId == this.deviceId }

fun hardwareSettingsPatch(volume: Int?, brightness: Int?): HardwareSettingsUpdate =
    HardwareSettingsUpdate(
        speakerVolume = volume?.takeIf { it in 0..100 },
        screenBrightness = brightness?.takeIf { it in 10..100 },
    )
