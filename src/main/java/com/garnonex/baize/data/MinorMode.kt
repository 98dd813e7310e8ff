/*
 * Parses and checks the server's minor mode state from JSON, and turns minor mode failures into
 * user messages. parseMinorMode needs a root object holding a minor_mode object with a
 * non-negative integer revision and five strict boolean flags. Any missing, mistyped or
 * contradictory field throws IOException through invalidMinorMode. The resulting MinorMode permits
 * a new purchase only when the mode is off and purchases are not blocked.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException

data class MinorMode(
    val enabled: Boolean,
    val purchasesBlocked: Boolean,
    val revision: Long,
    val manualEnabled: Boolean = enabled,
    val identityEnforced: Boolean = false,
    val pinConfigured: Boolean = manualEnabled,
) {
    val permitsNewPurchase: Boolean
        get() = !enabled && !purchasesBlocked && revision >= 0
}

const val MINOR_MODE_PURCHASE_BLOCKED_MESSAGE = "未成年人模式已开启，暂不可购买。已有订单仍可查询或申请售后。"

fun parseMinorMode(response: JsonElement): MinorMode {
    val root = response.takeIf(JsonElement::isJsonObject)?.asJsonObject
        ?: invalidMinorMode()
    val mode = root.get("minor_mode")
        ?.takeIf(JsonElement::isJsonObject)
        ?.asJsonObject
        ?: invalidMinorMode()
    // The number's JSON text must be a plain decimal integer: 12 passes, while 12.0, 1e3 or 007
    // fail the regex, and values beyond Long range fail toLongOrNull.
    val revision = mode.get("revision")
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        ?.toString()
        ?.takeIf { Regex("0|[1-9][0-9]*").matches(it) }
        ?.toLongOrNull()
        ?: invalidMinorMode()
    val value = MinorMode(
        enabled = mode.booleanField("enabled"),
        purchasesBlocked = mode.booleanField("purchases_blocked"),
        revision = revision,
        manualEnabled = mode.booleanField("manual_enabled"),
        identityEnforced = mode.booleanField("identity_enforced"),
        pinConfigured = mode.booleanField("pin_configured")
    )
    // Reject responses whose flags contradict each other.
    if (value.enabled != (value.manualEnabled || value.identityEnforced) ||
        value.purchasesBlocked != value.enabled ||
        value.manualEnabled && !value.pinConfigured
    ) {
        invalidMinorMode()
    }
    return value
}

private fun JsonObject.booleanField(key: String): Boolean {
    val value = get(key)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
        ?: invalidMinorMode()
    return value.asBoolean
}

private fun invalidMinorMode(): Nothing {
    throw IOException("未成年人模式状态暂时无法确认，请重试。")
}

/**
 * Accepts exactly four ASCII digits.
 */
fun validMinorModePin(pin: String): Boolean =
    pin.length == 4 && pin.all { it in '0'..'9' }

fun Throwable.minorModeErrorMessage(): String {
    // Cancellation is rethrown so that coroutine cancellation is never turned into a message.
    if (this is CancellationException) throw this
    val api = this as? ApiException
    return when (api?.code) {
        "minor_mode_identity_enforced" -> "已按实名信息开启未成年人模式，无法通过密码关闭。"
        "minor_mode_purchase_blocked" -> MINOR_MODE_PURCHASE_BLOCKED_MESSAGE
        "minor_mode_conflict" -> "模式状态已更新，请确认后重试。"
        "minor_mode_pin_invalid" -> "请输入4位数字密码。"
        "minor_mode_locked" -> "尝试次数过多，请稍后再试。"
        "minor_mode_pin_mismatch" -> "两次输入的密码不一致，请重新输入。"
        "minor_mode_pin_incorrect" -> "密码不正确，请重试。"
        else -> if (api?.statusCode == 401) {
            "登录状态已失效，请重新登录。"
        } else {
            "暂时无法确认未成年人模式，请联网后重试。当前无法发起新购买。"
        }
    }
}
