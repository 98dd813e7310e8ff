/*
 * Builds the display text and progress fractions for a user's spirit power and intimacy, and shows
 * placeholder text when the user or either value is missing.
 */
package com.garnonex.baize.data

import kotlin.math.roundToInt

data class CompanionStatus(
    val spiritPowerValue: String,
    val spiritPowerProgress: Float,
    val intimacyValue: String,
    val intimacyProgress: Float,
) {
    companion object {
        fun from(user: BaizeUser?): CompanionStatus {
            val intimacy = user?.intimacy
            // energy is read only when spiritPower is null.
            val spiritPower = user?.spiritPower ?: user?.energy
            val balance = knownSpiritBalance(spiritPower)
            val intimacyProgress = intimacyProgress(intimacy)
            return CompanionStatus(
                spiritPowerValue = when {
                    // Membership exemption replaces the balance label but not the progress bar,
                    // which still shows the balance fraction.
                    user?.membershipConsumptionExempt == true -> "免消耗"
                    else -> balance?.label ?: "--/--"
                },
                spiritPowerProgress = balance?.progress ?: 0f,
                intimacyValue = intimacyProgress?.let { "${intimacyTitle(intimacy)} ${(it * 100).roundToInt()}%" }
                    ?: "亲密度待同步",
                intimacyProgress = intimacyProgress ?: 0f,
            )
        }
    }
}
