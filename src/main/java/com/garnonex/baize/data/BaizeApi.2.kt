package com.garnonex.baize.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.text.BreakIterator
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale

private val DIARY_V2_FIELD_MARKERS: Set<String> = setOf(
    "revision",
    "preview_summary",
    "body_paragraphs",
    "stable_at",
    "status",
    "trace_count",
)

internal val diaryWireDelegate: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .create()

private val BACKFILL_DONE_STATUSES: Set<String> =
    setOf("COMPLETED", "SUCCEEDED", "IDLE")

fun Throwable.invalidatesSession(): Boolean {
    // Only an HTTP 401 from ApiException ends the session. Other failures, such as 403 or network
    // errors, keep it.
    val apiError = this as? ApiException ?: return false
    return apiError.statusCode == 401
}

internal fun JsonElement.containsDiaryV2FieldMarker(): Boolean {
    if (!isJsonObject) return false
    val jsonObject = asJsonObject
    // Only the presence of the key is tested, so an explicit JSON null still counts as V2.
    return DIARY_V2_FIELD_MARKERS.any(jsonObject::has)
}

/**
 * Any V2 field, even one set to null on the wire, makes the row V2. v2FieldMarkerPresent covers
 * keys that Gson leaves as null.
 */
private fun DiaryWireItem.hasV2FieldMarker(): Boolean =
    v2FieldMarkerPresent ||
        revision != null ||
        previewSummary != null ||
        bodyParagraphs != null ||
        stableAt != null ||
        status != null ||
        traceCount != null

private fun DiaryWireDetail.hasV2FieldMarker(): Boolean =
    v2FieldMarkerPresent ||
        revision != null ||
        previewSummary != null ||
        bodyParagraphs != null ||
        stableAt != null ||
        status != null ||
        traceCount != null

fun mapDiaryPage(
    wire: DiaryWireListResponse,
    expectedSelectedDate: String? = null,
): DiaryPage {
    var selectedState = mapDiarySelectedState(
        wire.selectedState,
        expectedSelectedDate,
    )
    val candidateWireItems = wire.items
    val candidateItems = candidateWireItems.orEmpty()
    // Rows that break the contract are skipped, not fatal. The size checks above detect that they
    // were skipped.
    val mappedItems = candidateItems.mapNotNull { item ->
        runCatching { mapDiaryListItem(item) }.getOrNull()
    }
    val items = selectPublishedDiaryItems(mappedItems, selectedState)
    // A legacy server sends no selected_state. In that case a matching legacy row for the
    // requested date stands in as the selected state.
    if (wire.selectedState == null && expectedSelectedDate != null) {
        val legacySelectedItem = items.firstOrNull {
            it.date == expectedSelectedDate && it.legacyCompatible
        }
        if (legacySelectedItem != null) {
            selectedState = DiarySelectedState.LegacyStable(
                diaryDate = legacySelectedItem.date,
                diaryId = legacySelectedItem.id,
                stableAt = legacySelectedItem.generatedAt,
            )
        }
    }
    (selectedState as? DiarySelectedState.Stable)?.let { stable ->
        val stableRowExists = items.any { item ->
            item.date == stable.date &&
                item.id == stable.diaryId &&
                item.revision == stable.revision &&
                item.stableAt == stable.stableAt
        }
        // A Stable state must point at a row that survived mapping and selection, matching id,
        // revision and stable_at. Otherwise the page shows an error rather than a diary it cannot
        // open.
        if (!stableRowExists) {
            selectedState = DiarySelectedState.Error(
                diaryDate = stable.date,
                message = "这篇日记暂时无法打开",
            )
        }
    }
    val historyBackfill = wire.historyBackfill?.let { wireBackfill ->
        val statusText = wireBackfill.statusText?.trim().orEmpty()
        val status = wireBackfill.status?.trim()?.uppercase().orEmpty()
        // Backfill progress is shown only while it has text and is not in a finished state.
        // Unknown statuses with text are still shown.
        if (statusText.isBlank() || status in BACKFILL_DONE_STATUSES) {
            null
        } else {
            DiaryHistoryBackfill(
                status = status,
                statusText = statusText,
                completedCount = wireBackfill.completedCount?.coerceAtLeast(0),
                totalCount = wireBackfill.totalCount?.coerceAtLeast(0),
            )
        }
    }
    val nextCursor = wire.nextCursor?.takeIf(String::isNotBlank)
    // Complete means no rows were dropped by mapping or by the per-date selection, there are no
    // further pages and the backfill is done. A null items array is never complete.
    val listProjectionComplete = candidateWireItems != null &&
        mappedItems.size == candidateWireItems.size &&
        items.size == mappedItems.size &&
        wire.nextCursor.isNullOrBlank() &&
        (
            wire.historyBackfill == null ||
                wire.historyBackfill?.status?.trim()?.uppercase() in BACKFILL_DONE_STATUSES
            )
    // A QuietDay with traces still pending is treated as not yet complete.
    val selectedStateComplete = wire.selectedState == null ||
        selectedState is DiarySelectedState.Stable ||
        selectedState is DiarySelectedState.LegacyStable ||
        (
            selectedState is DiarySelectedState.QuietDay &&
                (selectedState as DiarySelectedState.QuietDay).traceCount == 0
            )
    // Authoritative, unlike complete, allows several rows per date to be collapsed. It needs a
    // selected_state that is neither neutral nor an error.
    val listAuthoritative = candidateWireItems != null &&
        wire.selectedState != null &&
        mappedItems.size == candidateWireItems.size &&
        wire.nextCursor.isNullOrBlank() &&
        (
            wire.historyBackfill == null ||
                wire.historyBackfill?.status?.trim()?.uppercase() in BACKFILL_DONE_STATUSES
            ) &&
        selectedState !is DiarySelectedState.NeutralEmpty &&
        selectedState !is DiarySelectedState.Error
    return DiaryPage(
        items = items,
        nextCursor = nextCursor,
        selectedState = selectedState,
        historyBackfill = historyBackfill,
        listAuthoritative = listAuthoritative,
        listProjectionComplete = listProjectionComplete &&
            selectedStateComplete,
    )
}

private fun selectPublishedDiaryItems(
    candidates: List<DiaryListItem>,
    selectedState: DiarySelectedState,
): List<DiaryListItem> = candidates
    .groupBy(DiaryListItem::date)
    .values
    .map { dateCandidates ->
        val selectedStable = selectedState as? DiarySelectedState.Stable
        // groupBy never yields an empty group, so first() cannot throw.
        val selectedMatch = selectedStable
            ?.takeIf { stable -> stable.date == dateCandidates.first().date }
            ?.let { stable ->
                dateCandidates.firstOrNull { item ->
                    !item.legacyCompatible &&
                        item.id == stable.diaryId &&
                        item.revision == stable.revision &&
                        item.stableAt == stable.stableAt
                }
            }
        // For each date, the row named by a Stable selected state wins. Next comes the highest V2
        // row by revision, then stable_at, then id. Legacy rows are used only when a date has no
        // V2 row, and then the latest generatedAt wins. stable_at is compared as text, which
        // orders correctly only for uniform ISO strings.
        selectedMatch
            ?: dateCandidates.filterNot(DiaryListItem::legacyCompatible)
                .maxWithOrNull(
                    compareBy<DiaryListItem> { it.revision ?: 0 }
                        .thenBy { it.stableAt.orEmpty() }
                        .thenBy { it.id },
                )
            ?: dateCandidates.maxWith(compareBy<DiaryListItem> { it.generatedAt }.thenBy { it.id })
    }

/**
 * NeutralEmpty is passed so that no selected row is pinned while merging pages. Each date keeps
 * only the row the fallback rules pick.
 */
fun mergePublishedDiaryItems(
    existing: List<DiaryListItem>,
    incoming: List<DiaryListItem>,
): List<DiaryListItem> = selectPublishedDiaryItems(
    candidates = existing + incoming,
    selectedState = DiarySelectedState.NeutralEmpty,
)

private fun mapDiaryListItem(wire: DiaryWireItem): DiaryListItem {
    val rawStatus = wire.status
    val status = rawStatus?.trim()?.uppercase()
    val v2 = wire.hasV2FieldMarker()
    // The raw status is checked first so that a missing status gets its own message. A blank
    // status fails the STABLE check below.
    if (v2 && rawStatus == null) {
        throw DiaryContractException("日记缺少完整的 V2 发布状态")
    }
    if (v2 && status != "STABLE") {
        throw DiaryContractException("日记状态不可发布")
    }
    val id = wire.id.requiredDiaryField("id")
    val date = wire.date.requiredDiaryDate("date")
    val generatedAt = wire.generatedAt.requiredDiaryTimestamp("generated_at")
    // Revision must be positive. A zero or negative value is treated as missing.
    val revision = if (v2) {
        wire.revision?.takeIf { it > 0 }
            ?: throw DiaryContractException("日记缺少 revision")
    } else null
    val stableAt = if (v2) {
        wire.stableAt.validDiaryTimestamp()
            ?: throw DiaryContractException("日记缺少 stable_at")
    } else null
    val preview = wire.previewSummary?.trim()?.takeIf(String::isNotBlank)
        ?: if (v2) {
            throw DiaryContractException("日记缺少 preview_summary")
        } else {
            deterministicLegacyDiaryPreview(wire.summary.requiredDiaryField("summary"))
        }
    return DiaryListItem(
        id = id,
        revision = revision,
        date = date,
        title = wire.title?.trim().orEmpty(),
        previewSummary = preview,
        primaryEmotion = wire.primaryEmotion?.trim().orEmpty(),
        generatedAt = generatedAt,
        stableAt = stableAt,
        legacyCompatible = !v2,
    )
}

fun mapDiaryDetail(wire: DiaryWireDetail): DiaryDetail {
    val rawStatus = wire.status
    val status = rawStatus?.trim()?.uppercase()
    val v2 = wire.hasV2FieldMarker()
    if (v2 && rawStatus == null) {
        throw DiaryContractException("日记详情缺少完整的 V2 发布状态")
    }
    if (v2 && status != "STABLE") {
        throw DiaryContractException("日记详情已撤回或尚未稳定")
    }
    val generatedAt = wire.generatedAt.requiredDiaryTimestamp("generated_at")
    val revision = if (v2) {
        wire.revision?.takeIf { it > 0 }
            ?: throw DiaryContractException("日记详情缺少 revision")
    } else null
    val stableAt = if (v2) {
        wire.stableAt.validDiaryTimestamp()
            ?: throw DiaryContractException("日记详情缺少 stable_at")
    } else null
    // The legacy summary is used only when no non-blank paragraphs were sent and the row is not
    // V2. For V2 the result stays empty and the check below throws.
    val paragraphs = wire.bodyParagraphs
        .orEmpty()
        .map(String::trim)
        .filter(String::isNotBlank)
        .ifEmpty {
            if (!v2) legacyDiaryParagraphs(wire.summary.requiredDiaryField("summary"))
            else emptyList()
        }
    if (paragraphs.isEmpty()) {
        throw DiaryContractException("这篇日记还没整理完整")
    }
    return DiaryDetail(
        id = wire.id.requiredDiaryField("id"),
        revision = revision,
        date = wire.date.requiredDiaryDate("date"),
        title = wire.title?.trim().orEmpty(),
        bodyParagraphs = paragraphs,
        baizeNote = wire.baizeNote?.trim().orEmpty(),
        primaryEmotion = wire.primaryEmotion?.trim().orEmpty(),
        generatedAt = generatedAt,
        stableAt = stableAt,
        dialogueCount = wire.traceCount?.coerceAtLeast(0) ?: 0,
        legacyCompatible = !v2,
    )
}

private fun mapDiarySelectedState(
    wire: DiaryWireSelectedState?,
    expectedDate: String?,
): DiarySelectedState {
    if (wire == null) return DiarySelectedState.NeutralEmpty
    val diaryDate = wire.date.validDiaryDate()
    // The && binds tighter than ||, so a mismatch matters only when a date was requested. The
    // error carries the requested date, which may be null.
    if (diaryDate == null || expectedDate != null && diaryDate != expectedDate) {
        return DiarySelectedState.Error(expectedDate, "日记状态暂时没有回来")
    }
    val status = wire.status?.trim()?.uppercase()
        ?: return DiarySelectedState.Error(diaryDate, "日记状态暂时没有回来")
    // Trace count, updated_at and status text are required for every status. If any is missing,
    // the whole state becomes an error before the status is switched on.
    val common = mapDiarySelectedStateCommonOrError(wire)
        ?: return DiarySelectedState.Error(diaryDate, "日记状态暂时没有回来")
    return when (status) {
        "COLLECTING" -> DiarySelectedState.Collecting(diaryDate, common.first, common.second, common.third)
        "STABLE" -> {
            val id = wire.diaryId?.trim()?.takeIf(String::isNotBlank)
            val revision = wire.revision?.takeIf { it > 0 }
            val stableAt = wire.stableAt.validDiaryTimestamp()
            if (id == null || revision == null || stableAt == null) {
                DiarySelectedState.Error(diaryDate, "这篇日记暂时无法打开")
            } else {
                DiarySelectedState.Stable(
                    diaryDate,
                    common.first,
                    common.second,
                    common.third,
                    id,
                    revision,
                    stableAt,
                )
            }
        }
        "PROCESSING" -> DiarySelectedState.Processing(diaryDate, common.first, common.second, common.third)
        "BEDTIME_DRAFT" -> {
            val title = wire.draftTitle?.trim()?.takeIf(String::isNotBlank)
            val summary = wire.draftSummary?.trim()?.takeIf(String::isNotBlank)
            val stableExpectedAt = wire.stableExpectedAt.validDiaryTimestamp()
            if (title == null || summary == null || stableExpectedAt == null) {
                DiarySelectedState.Error(diaryDate, "睡前小记暂时没有整理完整")
            } else {
                DiarySelectedState.BedtimeDraft(
                    diaryDate,
                    common.first,
                    common.second,
                    common.third,
                    title,
                    summary,
                    stableExpectedAt,
                )
            }
        }
        "QUIET_DAY" -> DiarySelectedState.QuietDay(
            diaryDate,
            common.first,
            common.second,
            common.third,
        )
        "ERROR" -> DiarySelectedState.Error(
            diaryDate,
            wire.publicErrorMessage?.trim()?.takeIf(String::isNotBlank)
                ?: "这篇日记还在整理，稍后会自动再试",
            common.first,
            common.second,
            common.third,
        )
        else -> DiarySelectedState.Error(diaryDate, "日记状态暂时不可用")
    }
}

private fun mapDiarySelectedStateCommonOrError(
    wire: DiaryWireSelectedState,
): Triple<Int, String, String>? {
    val traceCount = wire.traceCount?.takeIf { it >= 0 } ?: return null
    val updatedAt = wire.updatedAt.validDiaryTimestamp() ?: return null
    val statusText = wire.statusText?.trim()?.takeIf(String::isNotBlank) ?: return null
    return Triple(traceCount, updatedAt, statusText)
}

fun deterministicLegacyDiaryPreview(source: String): String {
    val normalized = source.trim().replace(Regex("\\s+"), " ")
    if (normalized.isBlank()) return ""
    val boundaries = normalized.diaryGraphemeBoundaries()
    // An empty boundary list would give -1 graphemes. It is clamped to 0, although normalized text
    // that is not blank always has boundaries.
    val graphemeCount = maxOf(boundaries.size - 1, 0)
    if (graphemeCount <= 88) return normalized
    // boundaries holds every grapheme start plus the end offset, so it has graphemeCount + 1
    // entries and index 88 exists once there are more than 88 graphemes. Both indexes are char
    // offsets, not grapheme counts, so emoji and combining marks are never split. Example: 100
    // graphemes give 101 boundaries; the text is cut at boundaries[88].
    val hardLimit = boundaries[88]
    val minimumBoundary = boundaries[56]
    // If no full stop, exclamation or question mark is found, indexOfLast gives -1 and plus(1)
    // gives 0. That is below minimumBoundary, so the cut falls back to hardLimit. A sentence end
    // is used only if it leaves at least 56 graphemes, so the preview is never very short.
    val sentenceEnd = normalized
        .substring(0, hardLimit)
        .indexOfLast { it == '。' || it == '！' || it == '？' }
        .plus(1)
        .takeIf { it >= minimumBoundary }
        ?: hardLimit
    // trimEnd runs before the ellipsis is added, so a cut after a space never yields " …".
    return normalized.substring(0, sentenceEnd).trimEnd() + "…"
}

private fun String.diaryGraphemeBoundaries(): IntArray {
    val iterator = BreakIterator.getCharacterInstance(Locale.SIMPLIFIED_CHINESE)
    iterator.setText(this)
    val positions = mutableListOf<Int>()
    var position = iterator.first()
    while (position != BreakIterator.DONE) {
        positions += position
        position = iterator.next()
    }
    return positions.toIntArray()
}

/**
 * Paragraphs are split on blank lines. Single line breaks stay inside a paragraph.
 */
private fun legacyDiaryParagraphs(summary: String): List<String> = summary.trim()
    .split(Regex("\\n\\s*\\n"))
    .map(String::trim)
    .filter(String::isNotBlank)

internal fun legacyDiaryDetail(wire: DiaryWireItem, item: DiaryListItem): DiaryDetail? {
    // Only legacy rows can be expanded from the list. V2 rows return null.
    if (!item.legacyCompatible) return null
    val paragraphs = legacyDiaryParagraphs(wire.summary.orEmpty())
    if (paragraphs.isEmpty()) return null
    return DiaryDetail(
        id = item.id,
        revision = item.revision,
        date = item.date,
        title = item.title,
        bodyParagraphs = paragraphs,
        baizeNote = wire.baizeNote?.trim().orEmpty(),
        primaryEmotion = item.primaryEmotion,
        generatedAt = item.generatedAt,
        stableAt = item.stableAt,
        dialogueCount = wire.dialogueCount?.coerceAtLeast(0) ?: 0,
        legacyCompatible = true,
    )
}

private fun String?.requiredDiaryField(name: String): String =
    this?.trim()?.takeIf(String::isNotBlank)
        ?: throw DiaryContractException("日记缺少 $name")

private fun String?.validDiaryDate(): String? {
    val value = this?.trim()?.takeIf(String::isNotBlank) ?: return null
    // The parsed date must print back to exactly the input. This rejects anything that is not
    // canonical yyyy-MM-dd, so dates from the list, the detail and selected_state can be compared
    // as plain strings.
    return runCatching { LocalDate.parse(value).toString() == value }
        .getOrDefault(false)
        .takeIf { it }
        ?.let { value }
}

private fun String?.requiredDiaryDate(name: String): String =
    validDiaryDate() ?: throw DiaryContractException("日记的 $name 格式无效")

private fun String?.validDiaryTimestamp(): String? {
    val value = this?.trim()?.takeIf(String::isNotBlank) ?: return null
    // The trimmed input is returned, not a normalised form. Equal instants with different offsets
    // therefore compare unequal in the stable-row checks.
    return runCatching { OffsetDateTime.parse(value) }
        .map { value }
        .getOrNull()
}

private fun String?.requiredDiaryTimestamp(name: String): String =
    validDiaryTimestamp() ?: throw DiaryContractException("日记的 $name 格式无效")

/**
 * The device id is part of the key, so entries from different devices never collide for the same
 * diary id.
 */
internal fun diaryCacheKey(deviceId: String, diaryId: String): String =
    "$deviceId::$diaryId"
