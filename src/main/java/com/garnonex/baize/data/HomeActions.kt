/*
 * Works out new-user task progress and spirit-power check-in state from API data. Task progress
 * looks up dialogue and diary presence in parallel, and checks the membership scope again around
 * each call so that a changed account session stops the work. Check-in helpers map an instant to a
 * product day in Shanghai time, using a boundary hour.
 */
package com.garnonex.baize.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * True if the page has items, false only when presence is complete with no further cursor, and
 * null (unknown) otherwise.
 */
fun DiaryPage.newUserDiaryPresence(): Boolean? = when {
    items.isNotEmpty() -> true
    presenceComplete && nextCursor.isNullOrBlank() -> false
    else -> null
}

suspend fun BaizeApi.newUserTaskProgress(
    accountId: String,
    deviceId: String,
    scope: MembershipRequestScope
): NewUserTaskProgress = coroutineScope {
    requireScope(scope)
    val dialogue = async {
        val dates = dialogueDates(deviceId, scope)
        // An unparsable date leaves the dialogue presence unknown.
        if (dates.any { runCatching { LocalDate.parse(it) }.isFailure }) null
        else dates.sortedDescending().any {
            requireScope(scope)
            dialogues(deviceId, it, scope).isNotEmpty()
        }
    }
    val diary = async {
        requireScope(scope)
        diaryPage(deviceId).newUserDiaryPresence()
    }
    val hasDialogue = dialogue.await()
    val hasDiary = diary.await()
    NewUserTaskProgress(accountId, deviceId, hasDialogue, hasDiary).let {
        requireScope(scope)
        it.copy(
            error = if (it.hasDialogue == null || it.hasDiary == null) {
                "任务进度暂未同步完整，请重试。"
            } else {
                null
            }
        )
    }
}

private fun BaizeApi.requireScope(scope: MembershipRequestScope) {
    // A CancellationException inside coroutineScope also cancels the sibling async lookup.
    if (captureMembershipScope() != scope) throw CancellationException("Account session changed")
}

fun spiritProductDay(now: Instant, boundaryHour: Int): LocalDate {
    val local = now.atZone(ZoneId.of("Asia/Shanghai"))
    // With boundary 4, 03:30 on the 10th is product day the 9th, and 04:00 is the 10th; the hour
    // is clamped to 0..23.
    return local.toLocalDate().minusDays(if (local.hour < boundaryHour.coerceIn(0, 23)) 1 else 0)
}

fun checkInConfirmedDay(response: SpiritPowerActionResponse, now: Instant): LocalDate {
    // A parsable server grantedOn wins; otherwise the day falls back to the given instant.
    return response.item?.grantedOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: spiritProductDay(now, response.spiritPower.productDayBoundaryHour ?: 4)
}

fun SpiritPowerActionResponse.confirmedPower(
    now: Instant,
    requestStartedAt: Instant = now
): UserSpiritPower = spiritPower.copy(
    checkedInToday = if (checkInConfirmedDay(this, requestStartedAt) ==
        spiritProductDay(now, spiritPower.productDayBoundaryHour ?: 4)
    ) {
        true
    } else {
        // A mismatch leaves check-in unknown rather than false.
        null
    }
)

fun spiritPowerLabel(power: UserSpiritPower?): String =
    knownSpiritBalance(power)?.let { "灵力 ${it.label}" } ?: "灵力 待同步"
