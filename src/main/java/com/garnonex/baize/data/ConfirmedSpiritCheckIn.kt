/*
 * Marks the user checked in only if the confirmation's account is still current for that user and
 * scope, and now falls on the confirmed product day.
 */
package com.garnonex.baize.data

import java.time.Instant
import java.time.LocalDate

data class ConfirmedSpiritCheckIn(
    val account: AccountOperation,
    val productDay: LocalDate,
    val boundaryHour: Int = 4,
) {
    fun applying(user: BaizeUser, scope: MembershipRequestScope, now: Instant): BaizeUser =
        if (account.isCurrent(user.id, scope) && spiritProductDay(now, boundaryHour) == productDay) {
            // A user with neither value gets UserSpiritPower(0, 0) marked as checked in.
            val confirmedSpiritPower = (user.spiritPower ?: user.energy ?: UserSpiritPower(0, 0))
                .copy(checkedInToday = true)
            user.copy(spiritPower = confirmedSpiritPower)
        } else {
            user
        }
}
