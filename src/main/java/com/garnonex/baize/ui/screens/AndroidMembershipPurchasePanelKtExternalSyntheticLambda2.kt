/*
 * Captures a purchase's context, billing objects, view model and two state holders, then hands
 * them all to launchPurchase when called as a no-argument function.
 */
package com.garnonex.baize.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AndroidBillingCatalog
import com.garnonex.baize.data.AndroidBillingPlan
import com.garnonex.baize.data.AndroidBillingProvider

class AndroidMembershipPurchasePanelKtExternalSyntheticLambda2(
    public val context: Context,
    public val canPurchase: Boolean,
    public val provider: AndroidBillingProvider,
    public val model: BaizeViewModel,
    public val catalog: AndroidBillingCatalog,
    public val plan: AndroidBillingPlan,
    public val busyState: MutableState<Boolean>,
    public val resultState: MutableState<String?>
) : () -> Unit {
    /**
     * Forwards every captured value by name and passes the same MutableState holders, so any
     * writes made by launchPurchase reach the holders its creator supplied.
     */
    public override fun invoke() {
        launchPurchase(
            context = this.context,
            canPurchase = this.canPurchase,
            provider = this.provider,
            model = this.model,
            catalog = this.catalog,
            plan = this.plan,
            busyState = this.busyState,
            resultState = this.resultState
        )
    }
}
