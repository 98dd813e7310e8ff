/*
 * Lays out a column of membership action rows for account sync, records, an optional hardware-code
 * redemption and help, with a divider between rows. The sync and redemption rows read the shared
 * loading flag and the checkout state, so both are disabled while either one reports loading. The
 * sync row passes its state holders to refresh. The help row only sets the help flag, and the
 * caller reacts to it.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.AppState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AndroidCheckoutState
import com.garnonex.baize.ui.BaizeIconSymbol

/**
 * State holders are passed instead of plain values so the sync handler can read and write them
 * after composition. A null onHardwareCode removes the redemption row and its divider entirely.
 */
@Composable
internal fun MembershipOverviewContent(
    loading: MutableState<Boolean>,
    checkout: State<AndroidCheckoutState>,
    viewModel: BaizeViewModel,
    refreshRequested: MutableState<Boolean>,
    revision: MutableIntState,
    onRecords: () -> Unit,
    onHardwareCode: (() -> Unit)?,
    help: MutableState<Boolean>,
    appState: State<AppState>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The row counts as busy when either the local flag or checkout loading is true. While
        // busy, it shows the first subtitle, is marked pending and is disabled.
        MembershipActionRow(
            icon = BaizeIconSymbol.Refresh,
            title = "同步账号权益",
            subtitle = if (loading.value || checkout.value.loading) {
                "正在同步，原有有效权益保留"
            } else {
                "同步当前账号的会员状态"
            },
            modifier = Modifier.testTag("membership-sync"),
            enabled = !loading.value && !checkout.value.loading,
            pending = loading.value || checkout.value.loading,
            onClick = remember(
                loading, checkout, viewModel, refreshRequested, revision
            ) {
                // The refresh handler is built once per set of state holders and reused as the
                // click handler; the remember keys are the holders, so value changes inside them
                // do not rebuild it.
                { refresh(viewModel, loading, checkout, refreshRequested, revision) }
            }
        )
        MembershipActionDivider()
        MembershipActionRow(
            icon = BaizeIconSymbol.Diary,
            title = "会员记录",
            subtitle = "查看购买与历史会员权益",
            modifier = Modifier.testTag("membership-records"),
            onClick = onRecords
        )
        // Each divider is emitted just before the row it separates, so when this block is skipped
        // no stray divider remains.
        onHardwareCode?.let { action ->
            MembershipActionDivider()
            // A null membershipBilling or null flag counts as unavailable. The row then stays
            // disabled with its alternate subtitle until billing data reports legacy redemption as
            // available.
            val redeemAvailable = appState.value.membershipBilling?.legacyRedeemAvailable == true
            MembershipActionRow(
                icon = null,
                title = "兑换硬件赠送会员",
                subtitle = if (redeemAvailable) {
                    "使用随硬件提供的会员码，不会自动续费。"
                } else {
                    "硬件赠送会员兑换暂未开放，请稍后再试。"
                },
                modifier = Modifier.testTag("membership-hardware-code"),
                enabled = !loading.value && !checkout.value.loading && redeemAvailable,
                onClick = action
            )
        }
        MembershipActionDivider()
        // The handler is remembered on the help holder only. Clicking sets the flag to true, and
        // nothing here resets it.
        MembershipActionRow(
            icon = BaizeIconSymbol.Support,
            title = "遇到问题",
            subtitle = "了解同步、付款与退款",
            onClick = remember(help) { { help.value = true } }
        )
    }
}
