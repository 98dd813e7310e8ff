/*
 * Two screens for membership codes that come with the hardware: a form that redeems a code, and a
 * list of past redemptions. Both collect the view model's state and key all local state on the
 * signed-in user id. Switching account therefore clears fields and messages and restarts the
 * loads. A request captures the api's membership scope when it starts. Results or errors are
 * applied only while viewModel.isCurrentAccount still matches that user and scope, so an answer
 * that lands after a switch is dropped.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRedemption
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.membershipErrorMessage
import com.garnonex.baize.data.statusLabel
import com.garnonex.baize.ui.BaizeField
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Redeems a membership code that came with the hardware. The membership is read first, since only
 * its billing answer says whether redeeming is open; the code is sent for the account and scope
 * current when the button was tapped.
 */
@Composable
fun HardwareMembershipRedemptionScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onOpenRedemptions: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val userId = state.user?.id
    // Every holder is keyed on userId, so a new account starts with loading true and an empty
    // code.
    val loading = remember(userId) { mutableStateOf(true) }
    val loadError = remember(userId) { mutableStateOf<String?>(null) }
    val code = remember(userId) { mutableStateOf("") }
    val notice = remember(userId) { mutableStateOf<String?>(null) }
    val redeemError = remember(userId) { mutableStateOf<String?>(null) }
    val redeeming = remember(userId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The effect reruns whenever userId changes. loadMembershipState drives loading and loadError.
    LaunchedEffect(userId) { loadMembershipState(viewModel, loading, loadError) }
    // membershipBilling may be null, and a null billing answer counts as closed.
    val available = state.membershipBilling?.legacyRedeemAvailable == true
    DetailPage("兑换硬件赠送会员", onBack, loading.value) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            state.user?.membership?.let { membership ->
                GlassPanel(Modifier.fillMaxWidth()) {
                    Text(membership.statusLabel, color = secondaryInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    membership.expiryDisplay?.takeIf { membership.consumptionExempt }?.let { Text("有效期至 $it", color = secondaryMuted, fontSize = 14.sp) }
                }
            }
            loadError.value?.let { Text(it, color = secondaryMuted, fontSize = 14.sp) }
            // While loading, the normal hint is shown instead of the closed message. A user whose
            // redeeming is open therefore never sees "not open" flash before the billing answer
            // arrives.
            Text(
                if (available || loading.value) "使用随硬件提供的会员码，不会自动续费。" else "硬件赠送会员兑换暂未开放，请稍后再试。",
                color = secondaryMuted,
                fontSize = 14.sp,
            )
            BaizeField(
                code.value,
                { code.value = it; redeemError.value = null; notice.value = null },
                "会员码",
                Modifier.testTag("membership-redeem-code"),
                enabled = !redeeming.value,
            )
            notice.value?.let { Text(it, color = secondaryDeepBlue, fontSize = 14.sp, modifier = Modifier.testTag("membership-redeem-notice")) }
            redeemError.value?.let { Text(it, color = secondaryMuted, fontSize = 14.sp, modifier = Modifier.testTag("membership-redeem-error")) }
            BaizePrimaryAction(
                "兑换",
                loading = redeeming.value,
                enabled = available && !redeeming.value && code.value.isNotBlank(),
                modifier = Modifier.testTag("membership-redeem"),
            ) {
                // With no signed-in user the tap does nothing.
                val accountId = userId ?: return@BaizePrimaryAction
                // The scope is captured at tap time, before launching, so the request belongs to
                // the account and scope the user saw.
                val requestScope = viewModel.api.captureMembershipScope()
                // These flags are set synchronously, before the coroutine starts. The button is
                // disabled from this frame on, which prevents a double submit.
                redeeming.value = true
                redeemError.value = null
                notice.value = null
                scope.launch {
                    // The code is trimmed, so pasted spaces around it are not sent.
                    redeemMembershipCode(viewModel, code.value.trim(), accountId, requestScope, loadError, code, notice, redeemError, redeeming)
                }
            }
            TextButton(onClick = onOpenRedemptions, modifier = Modifier.heightIn(min = 48.dp)) {
                MembershipLegacyRecordsLabel()
            }
        }
    }
}

/** The account's past code redemptions, newest as the server orders them. */
@Composable
fun MembershipRedemptionsScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val userId = state.user?.id
    // null means not read yet and shows the loading panel. An empty list means the server returned
    // none.
    val items = remember(userId) { mutableStateOf<List<MembershipRedemption>?>(null) }
    val error = remember(userId) { mutableStateOf<String?>(null) }
    val version = remember(userId) { mutableIntStateOf(0) }
    // version is a key, so the retry in MembershipHistoryErrorContent reruns this read.
    LaunchedEffect(userId, version.intValue) {
        val scope = viewModel.api.captureMembershipScope()
        // Clearing the error first lets the loading panel, or the earlier list, show again while
        // the retry runs.
        error.value = null
        try {
            val list = viewModel.api.membershipRedemptions(scope)
            // With no user id the effect returns before storing anything. A list for an account
            // that is no longer current is discarded.
            if (viewModel.isCurrentAccount(userId ?: return@LaunchedEffect, scope)) items.value = list
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            // Failures for an account that is no longer current are ignored, like late successes.
            if (userId == null || !viewModel.isCurrentAccount(userId, scope)) return@LaunchedEffect
            // A session-invalidating error logs the user out. Any other error is shown with a
            // retry.
            if (throwable.invalidatesSession()) viewModel.logout("登录状态已失效，请重新登录") else error.value = throwable.membershipErrorMessage()
        }
    }
    DetailPage("兑换记录", onBack, topSpacing = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val list = items.value
            val message = error.value
            when {
                // The error wins over the list, so a failed retry hides records that were loaded
                // earlier.
                message != null -> GlassPanel(Modifier.fillMaxWidth()) { MembershipHistoryErrorContent(message, version) }
                list == null -> BaizeStatePanel(BaizeStateKind.Loading, "正在读取兑换记录")
                list.isEmpty() -> BaizeStatePanel(BaizeStateKind.Empty, "暂无兑换记录", "兑换随硬件提供的会员码后，记录会显示在这里。")
                else -> list.forEach { item ->
                    GlassPanel(Modifier.fillMaxWidth().testTag("membership-redemption")) {
                        Text("${item.months}个月会员", color = secondaryInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("兑换时间：${billingTime(item.redeemedAt)}", color = secondaryMuted, fontSize = 13.sp)
                        Text("兑换后到期：${billingTime(item.resultingExpiresAt)}", color = secondaryMuted, fontSize = 13.sp)
                        item.codeSuffix?.let { Text("兑换码尾号：$it", color = secondaryMuted, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}
