package com.garnonex.baize.data

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/**
 * End of access for an active membership; null when it is inactive or the timestamp is missing or
 * unparsable, so such a membership never expires locally.
 */
private fun Membership.activeAccessEnd(): Instant? =
    if (!isActive) null else effectiveAccessUntil?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

/**
 * An active membership whose access has ended by now reads as expired; anything else is returned
 * unchanged, so callers can compare the result with the input to see whether it expired.
 */
fun Membership.withExpiredMembership(now: Instant): Membership {
    val end = activeAccessEnd() ?: return this
    if (end.isAfter(now)) return this
    return copy(status = "expired", state = "expired", isActive = false)
}

/**
 * Both balances take the expired membership's consumptionExempt flag, so they never disagree with
 * the membership kept.
 */
fun BaizeUser.withExpiredMembership(now: Instant): BaizeUser {
    val current = membership ?: return this
    val expired = current.withExpiredMembership(now)
    if (expired == current) return this
    return copy(
        membership = expired,
        spiritPower = spiritPower?.copy(consumptionExempt = expired.consumptionExempt),
        energy = energy?.copy(consumptionExempt = expired.consumptionExempt),
    )
}

/**
 * Suspends while the flow is collected: for each active membership emitted, waits until its access
 * ends and reports that membership as it was seen. A newer emission cancels the pending wait.
 */
suspend fun Flow<Membership?>.observeMembershipExpiration(onExpired: (Membership) -> Unit) {
    collectLatest { membership ->
        val end = membership?.activeAccessEnd() ?: return@collectLatest
        delay(Duration.between(Instant.now(), end).toMillis().coerceAtLeast(0))
        onExpired(membership)
    }
}
