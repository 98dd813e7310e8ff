package com.garnonex.baize.data

data class MinorMode(
    val enabled: Boolean,
    val purchasesBlocked: Boolean,
    val revision: Long,
    val manualEnabled: Boolean = enabled,
    val identityEnforced: Boolean = false,
    val pinConfigured: Boolean = manualEnabled,
) {
    /**
     * A negative revision blocks purchases too; every flag must be clear.
     */
    val permitsNewPurchase: Boolean
        get() = !enabled && !purchasesBlocked && revision >= 0
}
