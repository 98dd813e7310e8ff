/*
 * Renders the membership overview and membership history screens, with a formatter for billing
 * timestamps. Both screens keep their local state in `remember(userId)`, so switching accounts
 * starts them fresh. The overview restarts `syncMembershipOverview` whenever `version` changes,
 * and only while the screen is resumed; `refresh` is the guarded way to bump `version`. The
 * history screen pages through records by cursor and merges each page into the list. It drops any
 * result whose account or membership scope changed while the request was in flight.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AndroidCheckoutState
import com.garnonex.baize.data.MembershipHistoryItem
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.currentSourcePresentations
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.membershipErrorMessage
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeSectionLabel
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryCloud
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

@Composable
fun MembershipOverviewScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenHardwareCode: (() -> Unit)? = null
) {
    val state by viewModel.state.collectAsState()
    val checkout = viewModel.checkout.state.collectAsState()
    val userId = state.user?.id
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each flag below is keyed on `userId`, so a different account gets new state holders. Loading
    // starts as true until the first sync finishes.
    val loading = remember(userId) { mutableStateOf(true) }
    val error = remember(userId) { mutableStateOf<String?>(null) }
    val refreshing = remember(userId) { mutableStateOf(false) }
    val syncPending = remember(userId) { mutableStateOf(false) }
    val pendingSyncId = remember(userId) { mutableStateOf<String?>(null) }
    val requestedRefresh = remember(userId) { mutableStateOf(false) }
    val version = remember(userId) { mutableIntStateOf(0) }
    val showHelp = remember(userId) { mutableStateOf(false) }
    val document = remember(userId) { mutableStateOf<LegalDocument?>(null) }
    val membership = state.user?.membership
    // Bumping `version` cancels and relaunches this effect. Inside it, `repeatOnLifecycle` runs
    // the sync block on each move to RESUMED and cancels it when the screen drops below RESUMED.
    LaunchedEffect(userId, version.intValue) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // When there is no signed-in user, the `userId ?: return@repeatOnLifecycle` argument
            // exits the block before the sync is called.
            syncMembershipOverview(
                viewModel = viewModel,
                membership = membership,
                loading = loading,
                refreshRequested = requestedRefresh,
                syncing = refreshing,
                error = error,
                pendingSyncId = pendingSyncId,
                syncPending = syncPending,
                accountId = userId ?: return@repeatOnLifecycle
            )
        }
    }
    // Purchasing stays blocked until recovery has run, so each opening recovers orders left pending
    // or unconfirmed; this also reads the catalog.
    LaunchedEffect(userId) { viewModel.recoverMembershipOrders() }
    // The page's refresh action goes through `refresh`, so it does nothing while a load or
    // checkout is running.
    DetailPage(
        "会员中心",
        onBack,
        loading.value,
        { refresh(viewModel, loading, checkout, requestedRefresh, version) }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The card shows its own spinner and error only while no membership is known yet. Its
            // retry bumps `version` directly, without order recovery or `requestedRefresh`.
            MembershipStatusCard(membership, loading.value && membership == null, error.value.takeIf { membership == null }) { version.intValue++ }
            // Once a membership is on screen, a failed update shows here as a separate panel and
            // the card keeps its last data.
            if (error.value != null && membership != null) {
                BaizeStatePanel(BaizeStateKind.Error, "暂时无法更新权益", error.value.orEmpty(), actionLabel = "重新同步") { refresh(viewModel, loading, checkout, requestedRefresh, version) }
            }
            // The sync panel appears for a local refresh, a sync still waiting for confirmation,
            // or a server sync state of "pending" or "degraded".
            if (refreshing.value || syncPending.value || membership?.sync?.state in listOf("pending", "degraded")) {
                GlassPanel(Modifier.fillMaxWidth().testTag("membership-sync-state")) {
                    MembershipSyncStateContent(refreshing.value)
                }
            }
            val sources = membership?.currentSourcePresentations().orEmpty()
            for (source in sources) GlassPanel(Modifier.fillMaxWidth().testTag("membership-source")) {
                MembershipSourceContent(source)
            }
            AndroidMembershipPurchasePanel(viewModel, membership, loading.value)
            GlassPanel(Modifier.fillMaxWidth(), radius = 0.dp) { MembershipOverviewContent(loading, checkout, viewModel, requestedRefresh, version, onOpenHistory, onOpenHardwareCode, showHelp, viewModel.state.collectAsState()) }
            BaizeSectionLabel("陪伴权益，简单清楚", "同一账号，在不同手机同步")
            GlassPanel(Modifier.fillMaxWidth()) { MembershipOverviewFooter() }
        }
    }
    // The help sheet can set `document`, which opens the second sheet below. Clearing `document`
    // closes it.
    if (showHelp.value) SecondaryReadingSheet("会员服务说明", { showHelp.value = false }) { MembershipOverviewLegalContent(document) }
    document.value?.let { doc -> SecondaryReadingSheet(doc.title, { document.value = null }, pageBrush = Brush.verticalGradient(listOf(secondaryCloud, secondaryCloud))) { Text(doc.content, color = secondaryInk, fontSize = 17.sp, lineHeight = 24.sp, modifier = Modifier.fillMaxWidth()) } }
}

/**
 * Ignored while the overview is loading or checkout is busy, so repeated taps during a load start
 * nothing. Otherwise it re-runs order recovery, marks the refresh as user-requested, and
 * increments `version`, which relaunches the sync effect in `MembershipOverviewScreen`.
 */
internal fun refresh(
    viewModel: BaizeViewModel,
    loading: MutableState<Boolean>,
    checkout: State<AndroidCheckoutState>,
    requestedRefresh: MutableState<Boolean>,
    version: MutableIntState
) {
    if (!loading.value && !checkout.value.loading) {
        viewModel.recoverMembershipOrders()
        requestedRefresh.value = true
        version.intValue++
    }
}

@Composable
internal fun MembershipActionRow(
    icon: BaizeIconSymbol?,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pending: Boolean = false,
    onClick: () -> Unit
) {
    // A pending row keeps full opacity even when it is disabled. Only a row that is disabled and
    // not pending fades to 0.45.
    val alpha = if (enabled || pending) 1f else 0.45f
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 76.dp)
            .semantics(mergeDescendants = true) { if (pending) stateDescription = "正在同步" }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle background scales with the row alpha: 0.72 when active, 0.45 × 0.72 = 0.324
        // when faded.
        Box(Modifier.size(30.dp).background(secondarySoftBlue.copy(alpha = alpha * 0.72f), CircleShape), contentAlignment = Alignment.Center) {
            if (icon != null) BaizeIcon(icon, color = secondaryDeepBlue.copy(alpha = alpha), size = 19.dp) else MembershipGiftIcon(alpha)
        }
        Column(Modifier.padding(horizontal = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = secondaryInk.copy(alpha = alpha), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = secondaryMuted.copy(alpha = alpha), fontSize = 12.sp)
        }
        // A small spinner takes the chevron's place while the row is pending.
        if (pending) CircularProgressIndicator(Modifier.size(17.dp), color = secondaryDeepBlue, strokeWidth = 1.9.dp)
        else BaizeIcon(SemanticIconId.Chevron, color = secondaryMuted.copy(alpha = alpha), size = 17.dp)
    }
}

@Composable
internal fun MembershipActionDivider() {
    // A start inset of 42.dp matches the 30.dp icon circle plus the 12.dp text padding, so the
    // divider lines up with the row text.
    HorizontalDivider(Modifier.padding(start = 42.dp), color = secondaryDeepBlue.copy(alpha = 0.08f), thickness = 1.dp)
}

@Composable
private fun MembershipGiftIcon(alpha: Float) {
    Canvas(Modifier.size(19.dp)) {
        // The icon is drawn on a 24-unit grid. Every coordinate is multiplied by `line`, so the
        // shape scales to whatever size the canvas gets.
        val line = size.minDimension / 24f
        val color = secondaryDeepBlue.copy(alpha = alpha)
        // In grid units the path is a lid rectangle (x 3–21, y 9–13), an open body (x 5–19, y
        // 13–21), and a vertical ribbon at x 12. Two bow loops are built from cubic curves that
        // start and end at (12, 9).
        val box = Path().apply {
            moveTo(3f * line, 9f * line); lineTo(21f * line, 9f * line); lineTo(21f * line, 13f * line)
            lineTo(3f * line, 13f * line); close()
            moveTo(5f * line, 13f * line); lineTo(5f * line, 21f * line); lineTo(19f * line, 21f * line); lineTo(19f * line, 13f * line)
            moveTo(12f * line, 9f * line); lineTo(12f * line, 21f * line)
            moveTo(12f * line, 9f * line)
            lineTo(7.5f * line, 9f * line)
            cubicTo(3f * line, 9f * line, 5f * line, 2.5f * line, 8.4f * line, 4.5f * line)
            cubicTo(10.2f * line, 5.4f * line, 12f * line, 9f * line, 12f * line, 9f * line)
            lineTo(16.5f * line, 9f * line)
            cubicTo(21f * line, 9f * line, 19f * line, 2.5f * line, 15.6f * line, 4.5f * line)
            cubicTo(13.8f * line, 5.4f * line, 12f * line, 9f * line, 12f * line, 9f * line)
        }
        // The stroke is 1.9 grid units wide with round caps and joins. At a 19.dp canvas, `line`
        // is 19/24 dp, so the stroke is about 1.5.dp.
        drawPath(box, color, style = Stroke(width = 1.9f * line, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun MembershipHistoryScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onOpenRedemptions: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    val userId = state.user?.id
    // All paging state is keyed on `userId`, so another account starts with an empty list and no
    // cursor.
    val items = remember(userId) { mutableStateOf(emptyList<MembershipHistoryItem>()) }
    val loading = remember(userId) { mutableStateOf(true) }
    val error = remember(userId) { mutableStateOf<String?>(null) }
    val requestedCursor = remember(userId) { mutableStateOf<String?>(null) }
    val nextCursor = remember(userId) { mutableStateOf<String?>(null) }
    val version = remember(userId) { mutableIntStateOf(0) }
    // Relaunches when the account, the requested cursor or `version` changes. Bumping `version`
    // retries the same cursor.
    LaunchedEffect(userId, requestedCursor.value, version.intValue) {
        val cursor = requestedCursor.value
        // The scope is captured before the request so that `isCurrentRequest` can later tell
        // whether it still matches.
        val scope = viewModel.api.captureMembershipScope()
        loading.value = true
        error.value = null
        try {
            val page = viewModel.api.membershipHistory(cursor, scope)
            // If this effect was cancelled during the call, this throws before any state is
            // touched.
            coroutineContext.ensureActive()
            if (!isCurrentRequest(viewModel, userId, scope)) return@LaunchedEffect
            // A null cursor means the first page, which replaces the list; later pages are
            // appended. `distinctBy` keeps the first item with each id, so a record repeated
            // across a page boundary is listed once.
            val merged = (if (cursor == null) page.items.orEmpty() else items.value + page.items.orEmpty()).distinctBy { it.id }
            items.value = merged
            // A next cursor equal to the one just requested is dropped. This hides "load more"
            // instead of fetching the same page again.
            nextCursor.value = page.nextCursor.takeIf { it != cursor }
        } catch (cancellation: CancellationException) { throw cancellation } catch (throwable: Exception) {
            if (!isCurrentRequest(viewModel, userId, scope)) return@LaunchedEffect
            // Errors that invalidate the session log the user out; any other error becomes a
            // message on the page.
            if (throwable.invalidatesSession()) viewModel.logout("登录状态已失效，请重新登录") else error.value = throwable.membershipErrorMessage()
        } finally { if (isCurrentRequest(viewModel, userId, scope)) loading.value = false }
    }
    DetailPage("会员记录", onBack, topSpacing = 14.dp) {
        // The full-page spinner shows only when nothing is listed yet. Loading later pages is
        // shown inside the load-more button instead.
        if (loading.value && items.value.isEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), color = secondaryDeepBlue, strokeWidth = 2.dp)
            Text("正在读取会员记录", color = secondaryInk, fontSize = 15.sp)
        }
        error.value?.let { message -> GlassPanel(Modifier.fillMaxWidth()) { MembershipHistoryErrorContent(message, version) } }
        // The empty note needs a finished load with no error, so it never flashes before the first
        // response.
        if (!loading.value && error.value == null && items.value.isEmpty()) GlassPanel(Modifier.fillMaxWidth()) { MembershipHistoryEmptyNote() }
        items.value.forEach { item -> GlassPanel(Modifier.fillMaxWidth()) { MembershipHistoryItemContent(item) } }
        if (nextCursor.value != null) {
            // Setting `requestedCursor` relaunches the history effect with that cursor. The button
            // is disabled while loading, so two page requests cannot overlap.
            TextButton(onClick = { requestedCursor.value = nextCursor.value }, enabled = !loading.value, modifier = Modifier.heightIn(min = 48.dp).testTag("membership-history-more")) {
                MembershipLoadMoreLabel(loading.value)
            }
        }
        TextButton(onClick = onOpenRedemptions, modifier = Modifier.heightIn(min = 48.dp).testTag("membership-legacy-records"), contentPadding = PaddingValues(0.dp)) {
            MembershipLegacyRecordsLabel()
        }
    }
}

/**
 * Parses an ISO-8601 offset timestamp, converts it to the Asia/Shanghai zone, and formats it. For
 * example, 16:30 at offset +00:00 becomes 00:30 on the next day. A null or unparsable value throws
 * inside `runCatching` and yields "时间暂不可用".
 */
internal fun billingTime(value: String?): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm（北京时间）"))
}.getOrDefault("时间暂不可用")

// Results only apply while the same account and membership scope are still active.
private fun isCurrentRequest(viewModel: BaizeViewModel, userId: String?, scope: MembershipRequestScope): Boolean =
    viewModel.state.value.user?.id == userId && viewModel.api.captureMembershipScope() == scope
