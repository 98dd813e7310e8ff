/*
 * Wraps a device list payload in a single items field.
 */
package com.garnonex.baize.data

data class DeviceListResponse(val items: List<BaizeDevice>)
