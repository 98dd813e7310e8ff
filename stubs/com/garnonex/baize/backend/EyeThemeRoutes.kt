// Stand-in for the Baize app's backend, which can't be had here: the eye theme catalog of a device (themes
// from eye-themes.json beside this file, each compatible by the device's board/model and display profile),
// the themes' preview images (small solid PNGs made here), and installing a theme onto a device: an
// operation that moves on one status every STEP_MILLIS and then makes the theme the device's current one.
package com.garnonex.baize.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.util.WeakHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class EyeThemeCategoryRecord(val id: String, val name: String, val sortOrder: Int)

class EyeThemeRecord(
    val id: String,
    val name: String,
    val categoryId: String,
    val description: String,
    val assetsVersion: String,
    val releaseNote: String,
    val sortOrder: Int,
    val boards: List<String>,
    val displayProfiles: List<String>,
    val color: String,
) {
    val previewPath: String get() = "/api/app/eye-assets/previews/$id.png"

    /** Null when the device can show the theme, else why not. */
    fun incompatibility(device: DeviceRecord): String? = when {
        device.board !in boards && device.model !in boards -> "暂不适配该设备型号"
        device.displayProfile !in displayProfiles -> "暂不适配该设备屏幕"
        else -> null
    }
}

/** The themes of eye-themes.json; a device that never installed one shows defaultThemeId. */
class EyeThemeLibrary(val defaultThemeId: String, val categories: List<EyeThemeCategoryRecord>, val themes: List<EyeThemeRecord>) {
    companion object {
        val seed: EyeThemeLibrary by lazy {
            val text = EyeThemeLibrary::class.java.getResourceAsStream("eye-themes.json")!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JsonParser.parseString(text).asJsonObject
            fun JsonObject.text(name: String) = get(name).asString
            fun JsonObject.list(name: String) = getAsJsonArray(name).map { it.asString }
            EyeThemeLibrary(
                json.text("default_theme_id"),
                json.getAsJsonArray("categories").map { it.asJsonObject }.map {
                    EyeThemeCategoryRecord(it.text("id"), it.text("name"), it.get("sort_order").asInt)
                },
                json.getAsJsonArray("themes").map { it.asJsonObject }.map {
                    EyeThemeRecord(
                        it.text("id"), it.text("name"), it.text("category_id"), it.text("description"), it.text("assets_version"),
                        it.text("release_note"), it.get("sort_order").asInt, it.list("boards"), it.list("display_profiles"), it.text("color"),
                    )
                },
            )
        }
    }

    fun theme(id: String?): EyeThemeRecord? = themes.firstOrNull { it.id == id }
}

/** One install of a theme onto a device; its status follows from the time since it started. */
class EyeThemeInstall(
    val operationId: String,
    val deviceId: String,
    val themeId: String,
    val assetsVersion: String,
    val requestId: String,
    val startedAt: Instant,
) {
    companion object {
        val STEP_MILLIS: Duration = Duration.ofMillis(300)
        val STEPS = listOf("queued", "downloading", "validating", "reboot_pending")
    }

    var applied = false

    fun step(now: Instant): Int = (Duration.between(startedAt, now).toMillis() / STEP_MILLIS.toMillis()).toInt()

    fun status(now: Instant): String = STEPS.getOrNull(step(now)) ?: "succeeded"

    fun json(now: Instant): Map<String, Any?> {
        val status = status(now)
        return linkedMapOf(
            "operation_id" to operationId,
            "status" to status,
            "target_theme_id" to themeId,
            "target_version" to assetsVersion,
            "reported_version" to if (status == "succeeded") assetsVersion else null,
            "error_reason" to null,
            "scope" to "assets",
            "progress" to minOf(100, step(now) * 100 / STEPS.size),
        )
    }
}

/** The last install per device, for each running stand-in. */
private val installsByState = WeakHashMap<BackendState, MutableMap<String, EyeThemeInstall>>()

fun eyeThemeInstalls(state: BackendState): MutableMap<String, EyeThemeInstall> =
    synchronized(installsByState) { installsByState.getOrPut(state) { mutableMapOf() } }

/** The device's install, moved on to now: once it has succeeded the theme becomes the device's current one. */
private fun currentInstall(state: BackendState, device: DeviceRecord, now: Instant): EyeThemeInstall? {
    val install = eyeThemeInstalls(state)[device.id] ?: return null
    if (!install.applied && install.status(now) == "succeeded") {
        install.applied = true
        device.eyeThemeId = install.themeId
        device.assetsVersion = install.assetsVersion
        device.changed()
    }
    return install
}

fun eyeThemeCatalog(state: BackendState, device: DeviceRecord, now: Instant = Instant.now()): Map<String, Any?> {
    val library = EyeThemeLibrary.seed
    val install = currentInstall(state, device, now)
    val currentId = device.eyeThemeId ?: library.defaultThemeId
    return linkedMapOf(
        "schema_version" to 1,
        "device_id" to device.id,
        "current_theme_id" to currentId,
        "current_assets_version" to device.assetsVersion,
        "categories" to library.categories.map { linkedMapOf("id" to it.id, "name" to it.name, "sort_order" to it.sortOrder) },
        "themes" to library.themes.map { theme ->
            val reason = theme.incompatibility(device)
            linkedMapOf(
                "id" to theme.id,
                "name" to theme.name,
                "category_id" to theme.categoryId,
                "description" to theme.description,
                "preview_url" to theme.previewPath,
                "assets_version" to theme.assetsVersion,
                "release_note" to theme.releaseNote,
                "compatible" to (reason == null),
                "compatibility_reason" to reason,
                "installed" to (theme.id == currentId && theme.assetsVersion == device.assetsVersion),
                "sort_order" to theme.sortOrder,
            )
        },
        "operation" to install?.json(now),
    )
}

/** POST eye-assets/upgrade with theme_id, assets_version and request_id: starts installing the theme. */
fun installEyeTheme(state: BackendState, call: BackendCall, log: (String) -> Unit = {}, now: Instant = Instant.now()): MockResponse {
    val device = state.devices.owned(call.account, call.pathParams[0])
    val themeId = call.requireString("theme_id")
    val assetsVersion = call.requireString("assets_version")
    val requestId = call.requireString("request_id")
    val theme = EyeThemeLibrary.seed.theme(themeId) ?: throw BackendError(404, "眼睛主题不存在", "eye_theme_not_found")
    if (theme.assetsVersion != assetsVersion) throw BackendError(409, "主题资源已更新，请刷新后重试", "eye_theme_version_changed")
    theme.incompatibility(device)?.let { throw BackendError(409, it, "eye_theme_incompatible") }
    fun response(status: String, message: String, requested: Boolean, installed: Boolean, install: EyeThemeInstall?) = jsonResponse(
        linkedMapOf(
            "requested" to requested,
            "device_online" to device.online,
            "message" to message,
            "status" to status,
            "installed" to installed,
            "scope" to "assets",
            "error" to null,
            "update_available" to !installed,
            "processing" to (install != null && !install.applied),
            "assets_version" to assetsVersion,
            "operation" to install?.json(now),
        ),
    )
    val running = currentInstall(state, device, now)
    if (running != null && running.requestId == requestId) {
        return response(running.status(now), "已提交眼睛主题更新", true, running.applied, running)
    }
    if ((device.eyeThemeId ?: EyeThemeLibrary.seed.defaultThemeId) == themeId && device.assetsVersion == assetsVersion) {
        return response("up_to_date", "设备已在使用该眼睛主题", false, true, null)
    }
    if (!device.online) return response("not_requested", "设备当前不在线，请联网后重试", false, false, null)
    val install = EyeThemeInstall(state.newId("eye_op"), device.id, themeId, assetsVersion, requestId, now)
    eyeThemeInstalls(state)[device.id] = install
    log("eye theme $themeId ($assetsVersion) install ${install.operationId} started on ${device.id}")
    return response(install.status(now), "已提交眼睛主题更新", true, false, install)
}

/** A small solid PNG in the theme's colour. */
fun eyeThemePreviewPng(theme: EyeThemeRecord): ByteArray {
    val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.decode(theme.color)
    graphics.fillRect(0, 0, 24, 24)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

fun eyeThemeRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("GET", "/api/app/devices/{id}/eye-assets/catalog", signedIn = true) { call ->
        jsonResponse(eyeThemeCatalog(state, state.devices.owned(call.account, call.pathParams[0])))
    },
    BackendRoute("GET", "/api/app/eye-assets/previews/{file}", signedIn = true) { call ->
        val theme = EyeThemeLibrary.seed.theme(call.pathParams[0].removeSuffix(".png"))
            ?: throw BackendError(404, "预览图不存在", "not_found")
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(eyeThemePreviewPng(theme)))
    },
)
