/*
 * Stateless Compose pieces for the membership and billing screens. Each one only renders the
 * values and callbacks it is given and holds no state of its own. The history pieces are meant to
 * be placed by a list that owns the paging. The only write is in the history error content, which
 * increments a counter owned by the caller. MembershipRedemptionsScreen keys its LaunchedEffect on
 * that counter, so the increment restarts its load.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.MembershipHistoryItem
import com.garnonex.baize.data.MembershipSourcePresentation
import com.garnonex.baize.data.membershipHistoryState
import com.garnonex.baize.data.membershipProviderName
import com.garnonex.baize.data.statusLabel
import com.garnonex.baize.data.statusMessage
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

/**
 * The membership's status and period; with no membership yet it shows the spinner or the error
 * with a retry instead.
 */
@Composable
internal fun MembershipStatusCard(membership: Membership?, loading: Boolean, error: String?, onRetry: () -> Unit) {
    // The test tag lets UI tests find the card.
    GlassPanel(Modifier.testTag("membership-status")) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fixed title is used when there is no membership or when its displayTitle is
            // null.
            Text(membership?.displayTitle ?: "白泽会员", color = secondaryMuted, fontSize = 13.sp)
            // The branches are checked in order, so a known membership wins over loading and
            // error. A reload that fails therefore keeps showing the membership. With no
            // membership, no loading and no error, only the title is drawn.
            when {
                membership != null -> {
                    Text(membership.statusLabel, color = secondaryInk, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    Text(membership.statusMessage, color = secondaryMuted, fontSize = 14.sp)
                    // The expiry line needs both consumptionExempt and a non-null expiryDisplay. A
                    // membership that is not exempt never shows a date, even when it has one.
                    if (membership.consumptionExempt) membership.expiryDisplay?.let { Text("有效期至 $it", color = secondaryDeepBlue, fontSize = 14.sp) }
                }
                loading -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = secondaryDeepBlue, strokeWidth = 2.dp)
                    Text("正在读取会员状态", color = secondaryInk, fontSize = 15.sp)
                }
                // An error is reached only when no membership is known and nothing is loading. The
                // retry just calls onRetry, and the caller decides what reloads.
                error != null -> {
                    Text(error, color = secondaryMuted, fontSize = 14.sp)
                    TextButton(onClick = onRetry) { Text("重新读取", color = secondaryDeepBlue) }
                }
            }
        }
    }
}

/** What a running sync means for the user; refreshing is a sync they asked for just now. */
@Composable
internal fun MembershipSyncStateContent(refreshing: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = secondaryDeepBlue, strokeWidth = 2.dp)
        // refreshing picks the user-started wording. Otherwise the text says existing valid
        // benefits are kept while the sync runs.
        Text(if (refreshing) "正在同步账号权益" else "权益仍在同步，原有有效权益保留", color = secondaryInk, fontSize = 14.sp)
    }
}

/**
 * Shows the source's title over its detail, with no layout of its own, so the caller's container
 * arranges the two Texts.
 */
@Composable
internal fun MembershipSourceContent(source: MembershipSourcePresentation) {
    Text(source.title, color = secondaryInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(source.detail, color = secondaryMuted, fontSize = 13.sp)
}

/** The benefits under "陪伴权益，简单清楚". */
@Composable
internal fun MembershipOverviewFooter() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("有效期内，幼灵对话不消耗灵力", color = secondaryInk, fontSize = 14.sp)
        Text("一次性付款，到期不会自动扣费", color = secondaryInk, fontSize = 14.sp)
        Text("登录同一账号即可在其他手机使用", color = secondaryInk, fontSize = 14.sp)
    }
}

/** A failed page load; retrying bumps version, which reruns the load. */
@Composable
internal fun MembershipHistoryErrorContent(message: String, version: MutableIntState) {
    Text(message, color = secondaryMuted, fontSize = 14.sp)
    // Writing intValue is a snapshot-state change. Any effect keyed on the counter restarts, and
    // the counter never goes back down.
    TextButton(onClick = { version.intValue++ }, modifier = Modifier.testTag("membership-history-retry")) {
        Text("重试", color = secondaryDeepBlue)
    }
}

@Composable
internal fun MembershipHistoryEmptyNote() {
    Text("暂无会员购买记录", color = secondaryMuted, fontSize = 14.sp, modifier = Modifier.testTag("membership-history-empty"))
}

@Composable
internal fun MembershipHistoryItemContent(item: MembershipHistoryItem) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null productName falls back to a generic membership label.
        Text(item.productName ?: "会员权益", color = secondaryInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Provider and state come from the data layer's label functions and are joined with a
        // middle dot.
        Text("${membershipProviderName(item.provider)} · ${membershipHistoryState(item.state)}", color = secondaryDeepBlue, fontSize = 13.sp)
        Text("购买时间：${billingTime(item.purchasedAt)}", color = secondaryMuted, fontSize = 13.sp)
        // Expiry, refund time and transaction suffix are each optional. A null value drops the
        // whole line rather than showing an empty field.
        item.expiresAt?.let { Text("到期时间：${billingTime(it)}", color = secondaryMuted, fontSize = 13.sp) }
        item.refundedAt?.let { Text("退款时间：${billingTime(it)}", color = secondaryMuted, fontSize = 13.sp) }
        item.transactionIdSuffix?.let { Text("交易号尾号：$it", color = secondaryMuted, fontSize = 13.sp) }
    }
}

@Composable
internal fun MembershipLoadMoreLabel(loading: Boolean) {
    // The label switches to a reading text while a load is running, so the same button shows
    // progress.
    Text(if (loading) "读取中…" else "加载更多记录", color = secondaryDeepBlue)
}

@Composable
internal fun MembershipLegacyRecordsLabel() {
    Text("硬件赠送会员兑换记录", color = secondaryDeepBlue)
}
