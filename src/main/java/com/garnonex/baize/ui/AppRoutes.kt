package com.garnonex.baize.ui

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate

/**
 * The placeholder names must match the navArgument names registered for this destination.
 */
const val DIARY_DETAIL_ROUTE_PATTERN = "diary-detail/{deviceId}/{diaryId}"

fun diaryDetailRoute(deviceId: String, diaryId: String): String =
    "diary-detail/${deviceId.encodeRouteSegment()}/${diaryId.encodeRouteSegment()}"

fun companionContentRoute(kind: String, deviceId: String, date: LocalDate? = null): String {
    val id = deviceId.encodeRouteSegment()
    // Only dialogue lists carry a date; for any other kind the date is dropped. LocalDate prints
    // as ISO yyyy-MM-dd, so it needs no encoding. The "date" argument is nullable with a null
    // default, so the route without the query still matches.
    return if (kind == "dialogue" && date != null) "list/$kind/$id?date=$date" else "list/$kind/$id"
}

private fun String.encodeRouteSegment(): String {
    // URLEncoder does form encoding and turns spaces into "+", which a path segment would read as
    // a literal plus; swapping it for "%20" keeps spaces intact. A literal "+" is already encoded
    // as "%2B" before this, so it is not affected.
    return URLEncoder.encode(this, StandardCharsets.UTF_8.toString()).replace("+", "%20")
}
