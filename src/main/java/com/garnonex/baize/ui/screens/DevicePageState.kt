/*
 * Bundles what a device page shows with its reload callback.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.BaizeDevice

data class DevicePageState(
    val device: BaizeDevice?,
    val loading: Boolean,
    val error: String?,
    val refresh: () -> Unit
)
