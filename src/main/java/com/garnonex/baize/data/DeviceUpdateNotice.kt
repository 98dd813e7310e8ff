/*
 * Decides which device updates are pending: firmware from one device's OTA info, and new themes as
 * a set of keys.
 */
package com.garnonex.baize.data

data class DeviceUpdateNotice(
    val firmware: Boolean = false,
    val newThemes: Boolean = false
) {
    val any: Boolean get() = firmware || newThemes

    companion object {
        fun firmwareAvailable(ota: OtaInfo, deviceId: String): Boolean =
            ota.deviceId == deviceId &&
                ota.updateAvailable &&
                ota.latestVersion.isNotEmpty() &&
                ota.latestVersion != ota.currentVersion

        fun themeKeys(catalog: EyeThemeCatalog): Set<String> =
            catalog.themes
                .filter { it.compatible && !it.installed && it.id.isNotEmpty() && it.assetsVersion.isNotEmpty() }
                .map { "${it.id.toByteArray().size}:${it.id}${it.assetsVersion}" }
                .toSet()
    }
}
