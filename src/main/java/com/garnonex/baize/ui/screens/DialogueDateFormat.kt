package com.garnonex.baize.ui.screens

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val DialogueTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai"))

/** A server time (with offset or Z) shown in Asia/Shanghai; text that does not parse is shown as it came. */
internal fun formatDialogueTimestamp(value: String): String =
    runCatching { DialogueTimestampFormat.format(OffsetDateTime.parse(value).toInstant()) }
        .recoverCatching { DialogueTimestampFormat.format(Instant.parse(value)) }
        .getOrDefault(value)
