/*
 * Pure helpers for the BluFi Wi-Fi provisioning flow: they check credentials before sending, parse
 * the identity and binding-ticket JSON the device returns, choose the next automatic binding step,
 * and pick the runtime permissions. The identity from parseBaizeIdentity must exist before
 * parseBaizeBindingTicket can check a ticket against it. No state is kept between calls.
 */
package com.garnonex.baize.data

import android.Manifest
import android.os.Build

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.nio.charset.StandardCharsets

import kotlin.text.Regex

import kotlinx.coroutines.CompletableDeferred

/**
 * Lengths are counted in UTF-8 bytes, not characters, so 11 Chinese characters (33 bytes) already
 * exceed the 32-byte SSID limit; the first failing check wins.
 */
fun validateBluFiCredentials(ssid: String, password: String): BlufiCredentialError? {
    if (ssid.isEmpty()) return BlufiCredentialError.EMPTY_SSID
    if (ssid.toByteArray(StandardCharsets.UTF_8).size > 32) return BlufiCredentialError.SSID_TOO_LONG
    if (password.toByteArray(StandardCharsets.UTF_8).size > 64) return BlufiCredentialError.PASSWORD_TOO_LONG
    return null
}

fun parseBaizeIdentity(payload: ByteArray): BaizeProvisioningIdentity? = runCatching {
    // Trailing NUL padding is stripped before parsing; any parse error or missing field makes the
    // whole call return null.
    val json = payload.toString(StandardCharsets.UTF_8).trimEnd('\u0000')
    val value = Gson().fromJson(json, BaizeIdentityPayload::class.java)
    if (value.type != "baize.identity" || value.version != 1) return@runCatching null
    // A blank device id falls back to the source device id; a missing one stays empty.
    val deviceId = value.deviceId?.ifBlank { value.sourceDeviceId.orEmpty() }.orEmpty()
    val clientId = value.clientId.orEmpty().trim()
    // Both ids must be non-blank after trimming, or no identity is produced.
    if (deviceId.trim().isBlank() || clientId.isBlank()) return@runCatching null
    BaizeProvisioningIdentity(
        deviceId.trim(),
        clientId,
        value.autoBind == true,
        value.wifiConnected == true
    )
}.getOrNull()

fun parseBaizeBindingTicket(
    payload: ByteArray,
    identity: BaizeProvisioningIdentity
): BaizeBindingTicket {
    // Unlike the identity parser, failures here throw: malformed JSON from Gson, or
    // IllegalArgumentException from each require.
    val json = Gson().fromJson(payload.toString(StandardCharsets.UTF_8), JsonObject::class.java)
    val valid = json.get("type")?.asString == "baize.bind-ticket" &&
        json.get("version")?.asJsonPrimitive?.isNumber == true &&
        json.get("version")?.asInt == 1 &&
        json.get("version")?.asDouble == 1.0 &&
        json.get("device_id")?.asString == identity.sourceDeviceId &&
        json.get("client_id")?.asString == identity.clientId
    require(valid) { "设备绑定信息无效，请重新连接" }
    val status = json.get("status")?.asString
    // "waiting" yields a ticket with no code, and any non-null code is treated as invalid.
    if (status == "waiting") {
        require(!json.has("code") || json.get("code").isJsonNull) { "设备绑定信息无效" }
        return BaizeBindingTicket(null)
    }
    require(status == "ready") { "设备绑定状态无效" }
    // Only a JSON string counts: "012345" passes, while the number 123456 is dropped and fails the
    // six-digit check.
    val code = json.get("code")
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
    require(code?.matches(Regex("[0-9]{6}")) == true) { "设备绑定信息无效" }
    return BaizeBindingTicket(code)
}

fun automaticBindingAction(
    status: ProvisioningBindingStatus,
    submitted: Boolean
): AutomaticBindingAction = when (status) {
    ProvisioningBindingStatus.BOUND_CURRENT -> AutomaticBindingAction.FINISH
    ProvisioningBindingStatus.REGISTERING -> AutomaticBindingAction.WAIT
    ProvisioningBindingStatus.UNBOUND ->
        if (submitted) AutomaticBindingAction.WAIT else AutomaticBindingAction.REQUEST_TICKET
    ProvisioningBindingStatus.BOUND_OTHER,
    ProvisioningBindingStatus.UNKNOWN -> AutomaticBindingAction.REJECT
}

fun requiredBluFiPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

fun completeSuccessfulWifiReport(
    configured: CompletableDeferred<Unit>?,
    connected: CompletableDeferred<Unit>?
) {
    // Either deferred may be null; completing an already completed deferred has no effect, so
    // repeated reports are harmless.
    configured?.complete(Unit)
    connected?.complete(Unit)
}

/**
 * Maps RSSI to 1–3 bars, for example -55 gives 3, -60 gives 2 and -71 gives 1; it never returns 0.
 */
fun wifiSignalLevel(rssi: Int): Int = when {
    rssi >= -55 -> 3
    rssi >= -70 -> 2
    else -> 1
}
