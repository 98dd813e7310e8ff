/*
 * Turns an ISO offset timestamp into local yyyy-MM-dd HH:mm text for device information.
 */
package com.garnonex.baize.data

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatDeviceInformationTime(value: String?, zone: ZoneId = ZoneId.systemDefault()): String {
    // Null or empty shows "-", and unparsable text is returned exactly as received.
    if (value.isNullOrEmpty()) return "-"
    return runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(zone)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.SIMPLIFIED_CHINESE))
    }.getOrDefault(value)
}
