/*
 * Holds one immutable snapshot of the app's session, billing, profile, device, spirit-power and
 * new-user task state, keeping a separate error or message field for each area.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.BaizeUser
import com.garnonex.baize.data.BillingCapabilities
import com.garnonex.baize.data.DeviceUpdateNotice
import com.garnonex.baize.data.NewUserTaskProgress
import com.garnonex.baize.data.SpiritDewItem

/**
 * Defaults describe startup: restoring starts true and devicesLoadState starts at Loading, so a
 * fresh instance reads as "session not yet restored".
 */
data class AppState(
    val updateNotices: Map<String, DeviceUpdateNotice> = emptyMap(),
    val user: BaizeUser? = null,
    val membershipBilling: BillingCapabilities? = null,
    val accountProfile: AccountProfile? = null,
    val devices: List<BaizeDevice> = emptyList(),
    val selectedDevice: BaizeDevice? = null,
    val loading: Boolean = false,
    val sendingSmsCode: Boolean = false,
    val restoring: Boolean = true,
    val sessionRestoreError: String? = null,
    val devicesLoadState: DeviceLoadState = DeviceLoadState.Loading,
    val devicesError: String? = null,
    val error: String? = null,
    val authMessage: String? = null,
    val spiritPowerMessage: String? = null,
    val spiritPowerItems: List<SpiritDewItem> = emptyList(),
    val spiritPowerItemsError: String? = null,
    val isCheckingInSpiritPower: Boolean = false,
    val newUserTaskProgress: NewUserTaskProgress? = null
) {
    /**
     * Computed on each read from selectedDevice, so it is null whenever nothing is selected.
     */
    val selectedDeviceId: String? get() = selectedDevice?.id
}
