/*
 * Holds debug hooks for the provisioning guide, all inert: enabled is false, the permission
 * override and both state flows start null, and the intent, scan and Wi-Fi hooks have empty
 * bodies.
 */
package com.garnonex.baize.ui

import android.content.Intent
import com.garnonex.baize.AppState
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.ProvisioningPermissionAction
import com.garnonex.baize.data.ProvisioningPrerequisites
import kotlinx.coroutines.flow.MutableStateFlow

// Debug overrides are disabled; the hooks below do nothing.
object ProvisioningGuideDebugEnvironment {
    const val enabled: Boolean = false

    val permissionActionOverride: ProvisioningPermissionAction? = null

    /**
     * Nothing in this object writes these flows, so they stay null here.
     */
    val prerequisites = MutableStateFlow<ProvisioningPrerequisites?>(null)
    val snapshot = MutableStateFlow<BlufiProvisioningSnapshot?>(null)

    fun configure(intent: Intent) {
    }

    fun initialState(): AppState? = null

    fun scan() {
    }

    fun selectWifi(ssid: String) {
    }
}
