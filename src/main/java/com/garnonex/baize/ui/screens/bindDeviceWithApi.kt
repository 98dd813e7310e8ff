/*
 * Suspends on the view model's API to bind the given device ID and returns the resulting
 * BaizeDevice.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice

internal suspend fun bindDeviceWithApi(viewModel: BaizeViewModel, deviceId: String): BaizeDevice {
    return viewModel.api.bindDevice(deviceId)
}
