/*
 * Orders Wi-Fi networks by descending rssi, so the strongest signal sorts first.
 */
package com.garnonex.baize.data

internal class BlufiWiFiNetworkRssiComparator : Comparator<BlufiWiFiNetwork> {
    override fun compare(first: BlufiWiFiNetwork, second: BlufiWiFiNetwork): Int = second.rssi.compareTo(first.rssi)
}
