/*
 * One scanned Wi-Fi network; authmode is 0 unless given.
 */
package com.garnonex.baize.data

data class BlufiWiFiNetwork(
    val ssid: String,
    val rssi: Int,
    val authmode: Int = 0,
)
