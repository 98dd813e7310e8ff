/*
 * Derives the name and visual a device is shown with from its cloud display name, then its product
 * code, then its board and model, in that order of priority. It also rewrites device messages so
 * they use the pet's name. resolvePetDisplayName and companionVisual apply the same cascade. Both
 * use the shared normalizer and the alias set at the bottom of the file. The remaining properties
 * build on those two.
 */
@file:JvmName("AppBrandKt")

package com.garnonex.baize.ui

import com.garnonex.baize.data.BaizeDevice

fun resolvePetDisplayName(productDisplayName: String?, productCode: String?, board: String?, model: String?): String {
    // A non-blank cloud name wins outright and is matched case-insensitively against the alias
    // set, so "ZiJiu" becomes "紫凤" while any other name, e.g. "白泽", is returned trimmed.
    val displayNameFromCloud = productDisplayName?.trim().orEmpty()
    if (displayNameFromCloud.isNotEmpty()) {
        return if (displayNameFromCloud.lowercase() in zifengProductAliases) "紫凤"
        else displayNameFromCloud
    }

    // Reached only when the cloud name is null or blank; e.g. productCode " Baize " normalizes to
    // "baize" and yields "白泽".
    return when (normalizedProductIdentity(productCode)) {
        "baize" -> "白泽"
        "jingwei" -> "精卫"
        "zifeng", "yuezhuo", "zijiu" -> "紫凤"
        "" -> {
            // With no product code, board or model can still identify the hardware; null entries
            // are dropped, and no match falls back to the generic name.
            val hardwareIdentity = listOfNotNull(board, model).map(::normalizedProductIdentity)
            if (hardwareIdentity.any { it in setOf("zhengchen_eye", "miaomiao-esp32s3", "baize-s3-eye") }) {
                "白泽"
            } else {
                AppBrand.genericPetName
            }
        }
        else -> AppBrand.genericPetName
    }
}

val BaizeDevice.resolvedPetName: String
    get() = resolvePetDisplayName(productDisplayName, productCode, board, model)

val BaizeDevice.companionDisplayName: String
    get() {
        // A blank user-set name falls back to the resolved pet name.
        val resolvedName = displayName.trim().ifEmpty { null } ?: return resolvedPetName
        // The alias rewrite needs the Zijiu visual: name "zijiu" on a "yuezhuo" device shows "紫凤",
        // but on a "baize" device it stays "zijiu".
        return if (companionVisual == CompanionVisual.Zijiu &&
            resolvedName.lowercase() in zifengProductAliases
        ) {
            "紫凤"
        } else {
            resolvedName
        }
    }

val BaizeDevice.companionSelectionLabel: String
    get() = "$companionDisplayName · 尾号 $macSuffix"

internal val BaizeDevice.companionVisual: CompanionVisual
    get() {
        // Same priority as resolvePetDisplayName, but only an exact trimmed "白泽" or an alias picks
        // a specific visual; any other cloud name gives Generic.
        val displayNameFromCloud = productDisplayName?.trim().orEmpty()
        if (displayNameFromCloud.isNotEmpty()) {
            return when (displayNameFromCloud.lowercase()) {
                "白泽" -> CompanionVisual.Baize
                in zifengProductAliases -> CompanionVisual.Zijiu
                else -> CompanionVisual.Generic
            }
        }

        // Unlike the name resolver, "jingwei" has no branch here and gets Generic.
        return when (normalizedProductIdentity(productCode)) {
            "baize" -> CompanionVisual.Baize
            "zifeng", "yuezhuo", "zijiu" -> CompanionVisual.Zijiu
            "" -> {
                val hardwareIdentity = listOf(board, model).map(::normalizedProductIdentity)
                if (hardwareIdentity.any { it in setOf("zhengchen_eye", "miaomiao-esp32s3", "baize-s3-eye") }) {
                    CompanionVisual.Baize
                } else {
                    CompanionVisual.Generic
                }
            }
            else -> CompanionVisual.Generic
        }
    }

val BaizeDevice.usesBaizeVisual: Boolean
    get() {
        if (resolvedPetName != "白泽") return false

        val productIdentity = normalizedProductIdentity(productCode)
        // A non-blank product code decides alone, so cloud name "白泽" with productCode "jingwei"
        // passes the name check yet returns false.
        if (productIdentity.isNotEmpty()) return productIdentity == "baize"

        return listOf(board, model).map(::normalizedProductIdentity).any {
            it in setOf("zhengchen_eye", "miaomiao-esp32s3", "baize-s3-eye")
        }
    }

fun renderDeviceMessage(message: String?, petName: String): String? {
    val content = message?.trim().orEmpty()
    if (content.isEmpty()) return null
    val safePetName = petName.trim().ifEmpty { AppBrand.genericPetName }
    // The longer phrase is replaced first; otherwise, with pet "紫凤", "白泽幼灵" would become "紫凤幼灵"
    // instead of "紫凤".
    return content.replace("白泽幼灵", safePetName).replace("白泽", safePetName)
}

/**
 * Hyphens are kept, so "MiaoMiao-ESP32S3" matches "miaomiao-esp32s3" and "Zhengchen Eye" matches
 * "zhengchen_eye"; null becomes the empty string that the when branches treat as no product code.
 */
private fun normalizedProductIdentity(value: String?): String =
    value.orEmpty().trim().lowercase().replace(' ', '_')

/**
 * Checked against lowercased input, so Latin entries must stay lowercase to match.
 */
private val zifengProductAliases = setOf("紫凤", "紫啾", "鸑鷟", "\uD873\uDE1A\uD873\uDE26", "zifeng", "zijiu", "yuezhuo")
