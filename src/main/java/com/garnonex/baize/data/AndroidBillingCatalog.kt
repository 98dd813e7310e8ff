/*
 * Decides whether purchase is offered: it needs provider android_direct, enabled true, a nonblank
 * revision, a valid plan and a provider available for the package.
 */
package com.garnonex.baize.data

data class AndroidBillingCatalog(
    val provider: String? = null,
    val enabled: Boolean? = null,
    val catalogRevision: String? = null,
    val plans: List<AndroidBillingPlan>? = null,
    val providers: List<AndroidBillingProvider>? = null
) {
    /**
     * Null plans count as empty; of duplicate planIds only the first valid one survives.
     */
    val validPlans: List<AndroidBillingPlan>
        get() = (plans ?: emptyList()).filter { it.valid }.distinctBy { it.planId }

    fun availableProviders(packageName: String): List<AndroidBillingProvider> =
        (providers ?: emptyList()).filter { it.available(packageName) }.distinctBy { it.provider }

    fun canPurchase(packageName: String): Boolean =
        provider == "android_direct" &&
            enabled == true &&
            !catalogRevision.isNullOrBlank() &&
            validPlans.isNotEmpty() &&
            availableProviders(packageName).isNotEmpty()
}
