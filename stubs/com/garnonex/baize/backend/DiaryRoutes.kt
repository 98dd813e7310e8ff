// Stand-in for the Baize app's backend, which can't be had here: a device's dialogues (by date, paged),
// the dates that have dialogues, its diaries (by date and month, paged, with the selected day's state; rows
// in the V2 or the older form) and one diary, and its memories (paged list, add, edit and forget, with a
// revision check), all answered from the records in the shared DeviceRegistry.
package com.garnonex.baize.backend

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

private fun Instant.day(): LocalDate = atZone(SHANGHAI).toLocalDate()

/** One page of rows: the cursor is the offset of the next row, sent as text. */
private fun <T> BackendCall.page(rows: List<T>, defaultLimit: Int): Pair<List<T>, String?> {
    val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultLimit
    val offset = query["cursor"]?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: throw BackendError(400, "分页参数无效", "invalid_cursor") } ?: 0
    val end = minOf(offset + limit, rows.size)
    return rows.subList(minOf(offset, end), end) to end.takeIf { it < rows.size }?.toString()
}

private fun BackendCall.date(name: String): LocalDate? = query[name]?.takeIf { it.isNotEmpty() }?.let {
    runCatching { LocalDate.parse(it) }.getOrNull() ?: throw BackendError(400, "日期格式无效", "invalid_date")
}

private fun dialogueJson(device: DeviceRecord, dialogue: DialogueRecord): Map<String, Any?> = linkedMapOf(
    "id" to dialogue.id,
    "source_device_id" to device.sourceDeviceId,
    "session_id" to "session_${dialogue.createdAt.day()}",
    "user_text" to dialogue.userText,
    "baize_text" to dialogue.baizeText,
    "emotion" to dialogue.emotion,
    "created_at" to dialogue.createdAt.truncatedTo(ChronoUnit.SECONDS).toString(),
)

private fun tracesOn(device: DeviceRecord, day: LocalDate): Int = device.dialogues.count { it.createdAt.day() == day }

/** A diary row in the form its record was written in: V2 (revision, stable state) or the older summary row. */
private fun diaryRowJson(device: DeviceRecord, diary: DiaryRecord): Map<String, Any?> = if (diary.legacy) {
    linkedMapOf(
        "id" to diary.id,
        "date" to diary.date.toString(),
        "title" to diary.title,
        "summary" to diary.body.joinToString("\n\n"),
        "primary_emotion" to diary.emotion,
        "baize_note" to null,
        "generated_at" to timestamp(diary.generatedAt),
        "dialogue_count" to tracesOn(device, diary.date),
    )
} else {
    linkedMapOf(
        "id" to diary.id,
        "revision" to diary.revision,
        "date" to diary.date.toString(),
        "title" to diary.title,
        "preview_summary" to diary.summary,
        "primary_emotion" to diary.emotion,
        "generated_at" to timestamp(diary.generatedAt),
        "stable_at" to timestamp(diary.generatedAt),
        "status" to "STABLE",
        "trace_count" to tracesOn(device, diary.date),
    )
}

/** The state of the requested day: its published diary, or where the day's dialogues stand. */
private fun selectedStateJson(device: DeviceRecord, day: LocalDate, now: Instant): Map<String, Any?> {
    val diary = device.diaries.firstOrNull { it.date == day }
    val traces = tracesOn(device, day)
    val status = when {
        diary != null -> "STABLE"
        traces == 0 -> "QUIET_DAY"
        day == now.day() -> "COLLECTING"
        else -> "PROCESSING"
    }
    return linkedMapOf(
        "date" to day.toString(),
        "status" to status,
        "trace_count" to traces,
        "updated_at" to timestamp(diary?.generatedAt ?: device.dialogues.filter { it.createdAt.day() == day }.maxOfOrNull { it.createdAt } ?: now),
        "status_text" to when (status) {
            "STABLE" -> "日记已整理完成"
            "QUIET_DAY" -> "这一天没有对话"
            "COLLECTING" -> "今天的对话正在记录"
            else -> "日记正在整理"
        },
        "diary_id" to diary?.id,
        "revision" to diary?.revision,
        "stable_at" to diary?.generatedAt?.let(::timestamp),
        "draft_title" to null,
        "draft_summary" to null,
        "stable_expected_at" to null,
        "public_error_message" to null,
    )
}

private fun memoryJson(memory: MemoryRecord): Map<String, Any?> = linkedMapOf(
    "id" to memory.id,
    "type" to memory.type,
    "content" to memory.content,
    "scope" to memory.scope,
    "importance" to 3,
    "confidence" to 1.0,
    "pinned" to false,
    "source" to memory.source,
    "revision" to memory.revision.toString(),
    "created_at" to timestamp(memory.createdAt),
    "updated_at" to timestamp(memory.updatedAt),
)

/** The memory a change names, if the change was made against its current revision (when one is sent). */
private fun BackendCall.memoryToChange(device: DeviceRecord): MemoryRecord {
    val memory = device.memories.firstOrNull { it.id == pathParams[1] } ?: throw BackendError(404, "这条记忆已被忘记", "memory_not_found")
    val expected = string("expected_revision")
    if (expected != null && expected != memory.revision.toString()) throw BackendError(409, "这条记忆已更新，请读取最新版本后再试", "memory_revision_conflict")
    return memory
}

fun diaryRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("GET", "/api/app/devices/{id}/dialogue-dates", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        jsonResponse(mapOf("dates" to device.dialogues.map { it.createdAt.day().toString() }.distinct().sorted()))
    },
    BackendRoute("GET", "/api/app/devices/{id}/dialogues", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val day = call.date("date")
        val rows = device.dialogues.filter { day == null || it.createdAt.day() == day }.sortedByDescending { it.createdAt }
        val (items, next) = call.page(rows, if (day == null) 30 else 100)
        jsonResponse(mapOf("items" to items.map { dialogueJson(device, it) }, "next_cursor" to next))
    },
    BackendRoute("GET", "/api/app/devices/{id}/diaries", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val day = call.date("date")
        val month = call.query["month"]?.takeIf { it.isNotEmpty() }?.let {
            runCatching { YearMonth.parse(it) }.getOrNull() ?: throw BackendError(400, "月份格式无效", "invalid_month")
        }
        val rows = device.diaries
            .filter { diary -> if (month != null) YearMonth.from(diary.date) == month else day == null || diary.date == day }
            .sortedByDescending { it.date }
        val (items, next) = call.page(rows, 40)
        val now = Instant.now()
        // A day whose diary is in the older form is answered as an older server would: without selected_state.
        val selected = day?.takeIf { d -> device.diaries.none { it.date == d && it.legacy } }?.let { selectedStateJson(device, it, now) }
        jsonResponse(
            mapOf(
                "items" to items.map { diaryRowJson(device, it) },
                "next_cursor" to next,
                "selected_state" to selected,
                "history_backfill" to mapOf(
                    "status" to "COMPLETED",
                    "status_text" to "历史日记已整理完成",
                    "completed_count" to device.diaries.size,
                    "total_count" to device.diaries.size,
                ),
            ),
        )
    },
    BackendRoute("GET", "/api/app/devices/{id}/diaries/{diary_id}", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val diary = device.diaries.firstOrNull { it.id == call.pathParams[1] } ?: throw BackendError(404, "这篇日记不存在", "diary_not_found")
        val row = diaryRowJson(device, diary)
        jsonResponse(if (diary.legacy) row else row + ("body_paragraphs" to diary.body) + ("baize_note" to null))
    },
    BackendRoute("GET", "/api/app/devices/{id}/memories", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val (items, next) = call.page(device.memories.sortedByDescending { it.updatedAt }, 50)
        jsonResponse(mapOf("items" to items.map(::memoryJson), "next_cursor" to next, "representation" to "items"))
    },
    BackendRoute("POST", "/api/app/devices/{id}/memories", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val content = call.requireString("content").trim()
        if (content.isEmpty()) throw BackendError(400, "请输入要记住的内容", "memory_content_required")
        val memory = MemoryRecord(state.newId("mem"), call.string("type") ?: "fact", content, Instant.now()).apply {
            scope = call.string("scope") ?: "device"
            source = "manual"
        }
        device.memories += memory
        log("memory ${memory.id} added to ${device.id}")
        jsonResponse(memoryJson(memory))
    },
    BackendRoute("PUT", "/api/app/devices/{id}/memories/{memory_id}", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        call.requireString("expected_revision")
        val content = call.requireString("content").trim()
        if (content.isEmpty()) throw BackendError(400, "请输入要记住的内容", "memory_content_required")
        val memory = call.memoryToChange(device)
        memory.content = content
        memory.revision += 1
        memory.updatedAt = Instant.now()
        jsonResponse(memoryJson(memory))
    },
    BackendRoute("DELETE", "/api/app/devices/{id}/memories/{memory_id}", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        device.memories.remove(call.memoryToChange(device))
        jsonResponse(mapOf("ok" to true))
    },
)
