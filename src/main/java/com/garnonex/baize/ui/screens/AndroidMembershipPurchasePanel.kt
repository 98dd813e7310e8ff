/*
 * Builds the Android membership purchase screen section from the checkout and app state flows in
 * BaizeViewModel. A status panel appears when checkout has a notice or error, a local error,
 * pending orders or an unresolved attempt. A plan card appears unless the membership blocks
 * repurchase, and a provider dialog checks NativeMembershipPayment availability before calling
 * viewModel.purchaseMembership. launchPurchase repeats the dialog's confirm logic for callers that
 * hold MutableState values. MembershipPlanChoices uses three side-by-side columns only when every
 * label fits on one line, and otherwise stacks the plans.
 */
package com.garnonex.baize.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AndroidBillingCatalog
import com.garnonex.baize.data.AndroidBillingPlan
import com.garnonex.baize.data.AndroidBillingProvider
import com.garnonex.baize.data.CheckoutQuote
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.blocksAndroidRepurchase
import com.garnonex.baize.payments.NativeMembershipPayment
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.BaizeSecondaryAction
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.baizePanelColor
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Recomposes whenever either collected state changes. Every purchase decision is recomputed from
 * the current flows on each pass, and only the selections, the sheet flag and the local error live
 * in this composable.
 */
@Composable
internal fun AndroidMembershipPurchasePanel(
    viewModel: BaizeViewModel,
    membership: Membership?,
    membershipLoading: Boolean,
) {
    val checkout by viewModel.checkout.state.collectAsState()
    val appState by viewModel.state.collectAsState()
    val context = LocalContext.current
    val catalog = checkout.catalog
    val plans = catalog?.validPlans.orEmpty()
    // Providers come from the catalog for this app's package name and are empty while no catalog
    // is loaded, so the dialog then lists nothing and its confirm stays disabled.
    val providers = catalog?.availableProviders(context.packageName).orEmpty()
    val membershipScope = appState.user?.id
    var selectedPlanId by remember(membershipScope) { mutableStateOf("monthly") }
    var selectedProviderId by remember(membershipScope) { mutableStateOf<String?>(null) }
    var paymentSheetOpen by remember(membershipScope) { mutableStateOf(false) }
    var error by remember(membershipScope) { mutableStateOf<String?>(null) }
    val blocksRepurchase = membership?.blocksAndroidRepurchase == true
    // Every condition must hold, so a null membership, a loading membership, a blocking checkout
    // or a catalog that cannot purchase for this package each disable buying on their own.
    val canPurchase = !membershipLoading && membership != null &&
        !checkout.blocking && !blocksRepurchase && appState.membershipBilling?.canPurchase == true &&
        catalog?.canPurchase(context.packageName) == true
    // If plans are [yearly, quarterly] and the id is "monthly", yearly is chosen, and the result
    // is null only when the plan list is empty.
    val selectedPlan = plans.firstOrNull { it.planId == selectedPlanId } ?: plans.firstOrNull()
    // A null or stale provider id falls back to the first listed provider.
    val selectedProvider = providers.firstOrNull { it.provider == selectedProviderId } ?: providers.firstOrNull()
    val pendingOrders = checkout.orders.filter { it.state == "pending" }

    // Also runs on first composition. Whenever checkout turns blocking, the open sheet is closed
    // so a second purchase cannot be confirmed mid-check.
    LaunchedEffect(checkout.blocking) {
        if (checkout.blocking) paymentSheetOpen = false
    }

    // The status panel is shown if any of these holds, and is otherwise omitted entirely.
    if (checkout.notice != null || checkout.error != null || error != null || pendingOrders.isNotEmpty() || checkout.unresolvedAttempt) {
        GlassPanel(Modifier.fillMaxWidth().testTag("membership-order-state")) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    if (checkout.loading) "正在核对订单" else "付款与同步",
                    color = secondaryDeepBlue,
                    fontWeight = FontWeight.SemiBold,
                )
                // The local error replaces checkout.error on the next line rather than adding to
                // it, so at most one error line shows.
                checkout.notice?.let { Text(it, color = secondaryMuted, fontSize = 14.sp) }
                (error ?: checkout.error)?.let { Text(it, color = secondaryMuted, fontSize = 14.sp) }
                if (checkout.unresolvedAttempt) {
                    Text("上次购买请求结果尚未确认，核对时会沿用原请求，不会重复创建订单。", color = secondaryMuted, fontSize = 13.sp)
                }
                // Amounts are shown only for CNY. For example, amountMinor 1990 becomes BigDecimal
                // 19.90 and displays as "¥19.90". Other currencies or a null amount leave the
                // amount empty.
                pendingOrders.forEach { order ->
                    val amount = order.amountMinor?.takeIf { order.currency == "CNY" }
                        ?.let { "¥" + BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty()
                    // expiresAt must be an ISO offset date-time. Any parse failure yields null and
                    // the fallback sentence below, and a valid value is shown in the device's time
                    // zone.
                    val expires = runCatching {
                        OffsetDateTime.parse(order.expiresAt)
                            .atZoneSameInstant(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
                    }.getOrNull()
                    Text(
                        "${order.productName ?: "会员订单"} $amount · 待确认\n" +
                            (expires?.let { "支付截止：$it；到期后请核对订单。" } ?: "支付截止时间暂不可用，请核对订单。"),
                        color = secondaryMuted,
                        fontSize = 13.sp,
                    )
                }
                if (pendingOrders.isNotEmpty()) {
                    Text("已有订单可独立核对；再次确认购买会创建新订单。", color = secondaryMuted, fontSize = 13.sp)
                }
                // Disabled while checkout is loading. It clears the local error first so only
                // results from the new recovery remain visible.
                BaizeSecondaryAction(
                    if (checkout.loading) "正在核对" else "重新核对订单",
                    !checkout.loading,
                    Modifier.testTag("membership-order-retry"),
                ) {
                    error = null
                    viewModel.recoverMembershipOrders()
                }
            }
        }
    }

    // When the membership blocks repurchase, the whole plan card is hidden, not just disabled.
    if (!blocksRepurchase) {
        GlassPanel(Modifier.fillMaxWidth().testTag("membership-purchase-card")) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    if (membership?.consumptionExempt == true) "续购会员" else "选择会员时长",
                    color = secondaryInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "一次性付款，到期手动续购，不会自动扣费。",
                    color = secondaryMuted,
                    fontSize = 13.sp,
                )
                if (plans.isNotEmpty()) {
                    // Plan taps are ignored while checkout is blocking or membership is loading.
                    // Choosing a plan also clears any local error.
                    MembershipPlanChoices(
                        plans = plans,
                        selectedId = selectedPlan?.planId,
                        enabled = !checkout.blocking && !membershipLoading,
                        onSelect = { planId ->
                            selectedPlanId = planId
                            error = null
                        },
                    )
                }
                if (membership?.consumptionExempt == true) {
                    Text("付款确认后，新增时长会顺延至当前安卓会员之后。", color = secondaryMuted, fontSize = 13.sp)
                }
                // Shown when the catalog is missing or cannot purchase for this package,
                // independent of the other canPurchase conditions.
                if (catalog?.canPurchase(context.packageName) != true) {
                    Text("支付渠道准备中。已有会员可同步权益，也可兑换随硬件提供的会员码。", color = secondaryMuted, fontSize = 13.sp)
                }
                // The first matching case wins. For example, loading and unresolvedAttempt both
                // true shows the loading label, and the price label appears only when none of the
                // earlier cases match.
                BaizePrimaryAction(
                    when {
                        checkout.loading -> "正在核对订单"
                        checkout.unresolvedAttempt -> "请先核对上次购买请求"
                        checkout.blocking && checkout.recovered -> "付款与权益仍在核对"
                        !checkout.recovered -> "正在读取支付信息"
                        !canPurchase -> "支付渠道准备中"
                        else -> "选择支付方式 · ${selectedPlan?.priceText.orEmpty()}"
                    },
                    enabled = canPurchase && selectedPlan != null,
                    modifier = Modifier.testTag("membership-purchase"),
                ) {
                    // Each opening resets the provider to the first one, so an earlier pick in a
                    // dismissed sheet is not kept.
                    selectedProviderId = providers.firstOrNull()?.provider
                    error = null
                    paymentSheetOpen = true
                }
            }
        }
    }

    // The sheet needs a plan as well as the flag. If the plans empty while it is open, the dialog
    // disappears even though paymentSheetOpen stays true.
    if (paymentSheetOpen && selectedPlan != null) {
        SecondaryDialog(
            onDismissRequest = { paymentSheetOpen = false },
            title = "选择支付方式",
            confirmText = "确认付款 ${selectedPlan.priceText}",
            onConfirm = {
                val activity = context.findActivity()
                if (canPurchase && activity != null && selectedProvider != null) {
                    // A non-null message means the selected payment app cannot be used. The sheet
                    // closes, the message becomes the local error, and the lambda returns without
                    // purchasing.
                    NativeMembershipPayment.availability(
                        activity,
                        selectedProvider.provider.orEmpty(),
                    )?.let { message ->
                        paymentSheetOpen = false
                        error = message
                        return@SecondaryDialog
                    }
                    // The sheet is closed before purchaseMembership starts, so it cannot be
                    // confirmed again while the purchase runs.
                    paymentSheetOpen = false
                    // The quote pairs the catalog revision with the chosen plan. requireNotNull
                    // throws if the provider has no id, although the availability check above
                    // already received an empty id.
                    viewModel.purchaseMembership(
                        quote = CheckoutQuote(catalog?.catalogRevision, selectedPlan),
                        provider = requireNotNull(selectedProvider.provider),
                        launcher = activity,
                    )
                } else {
                    // Reached when buying became impossible, the context has no Activity, or no
                    // provider exists. The user is asked to resync instead of failing silently.
                    paymentSheetOpen = false
                    error = "支付方式暂不可用，请重新同步。"
                }
            },
            confirmEnabled = canPurchase && selectedProvider != null,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "${selectedPlan.displayName.orEmpty()} · ${selectedPlan.periodText}",
                    color = secondaryInk,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("一次性付款 ${selectedPlan.priceText}，到期不会自动续费。", color = secondaryMuted)
                providers.forEach { provider ->
                    val selected = provider == selectedProvider
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .semantics { this.selected = provider.provider == selectedProvider?.provider }
                            .background(
                                if (selected) secondarySoftBlue else baizePanelColor,
                                RoundedCornerShape(16.dp),
                            )
                            .clickable(role = Role.RadioButton) { selectedProviderId = provider.provider }
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            provider.name,
                            color = secondaryDeepBlue,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Text(
                    "将打开所选支付应用完成付款。付款后返回山海幼灵查看会员权益，请勿重复付款。",
                    color = secondaryMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain down to an Activity. tailrec turns the recursion into a loop, and
 * the result is null when the chain ends at a context that is neither kind.
 */
private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/**
 * The payment sheet's confirm for callers that hold the sheet's open flag (busyState) and its
 * message (resultState) as states: closes the sheet, then starts the purchase or says why not.
 */
internal fun launchPurchase(
    context: Context,
    canPurchase: Boolean,
    provider: AndroidBillingProvider,
    model: BaizeViewModel,
    catalog: AndroidBillingCatalog,
    plan: AndroidBillingPlan,
    busyState: MutableState<Boolean>,
    resultState: MutableState<String?>,
) {
    // busyState is cleared before any check, so every outcome closes the sheet, including early
    // returns.
    val activity = context.findActivity()
    busyState.value = false
    // Unlike the panel's dialog, there is no provider null check here, since the parameter is
    // non-null.
    if (!canPurchase || activity == null) {
        resultState.value = "支付方式暂不可用，请重新同步。"
        return
    }
    // Same availability gate as the dialog: a message is reported and stops the purchase.
    NativeMembershipPayment.availability(activity, provider.provider.orEmpty())?.let { message ->
        resultState.value = message
        return
    }
    // Throws if the provider id is null, even though the availability check above was given an
    // empty id.
    model.purchaseMembership(CheckoutQuote(catalog.catalogRevision, plan), requireNotNull(provider.provider), activity)
}

/**
 * Lays out the plan tiles as radio-style choices. onSelect receives only non-null plan ids, and
 * enabled switches off clicks without hiding the tiles.
 */
@Composable
internal fun MembershipPlanChoices(
    plans: List<AndroidBillingPlan>,
    selectedId: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    @Composable
    fun MembershipPlanChoice(plan: AndroidBillingPlan, modifier: Modifier) {
        // Selection is by plan id, so two plans sharing an id would both appear selected.
        val selected = plan.planId == selectedId
        Column(
            modifier
                .heightIn(min = 112.dp)
                .semantics { this.selected = selected }
                .background(
                    if (selected) secondarySoftBlue else baizePanelColor,
                    RoundedCornerShape(16.dp),
                )
                .border(
                    width = if (selected) 1.5.dp else 1.dp,
                    color = secondaryDeepBlue.copy(alpha = if (selected) 0.6f else 0.1f),
                    shape = RoundedCornerShape(16.dp),
                )
                .clickable(
                    enabled = enabled,
                    role = Role.RadioButton,
                ) { plan.planId?.let(onSelect) }
                .padding(horizontal = 10.dp, vertical = 14.dp)
                .testTag("membership-plan-${plan.planId}"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(plan.displayName.orEmpty(), color = secondaryDeepBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(plan.priceText, color = secondaryInk, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Text(plan.periodText, color = secondaryMuted, fontSize = 12.sp)
        }
    }

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Subtracting 16dp covers the two 8dp gaps between three tiles, and 20dp covers each
        // tile's 10dp side padding. For example, a 360dp width gives (344 / 3) - 20 ≈ 94.7dp per
        // column.
        val columnWidthPx = with(density) {
            ((maxWidth - 16.dp) / 3 - 20.dp).toPx()
        }
        // Three columns are used only with exactly three plans, a font scale below 1.3, and every
        // label measuring no wider than one column. Any longer label, or two or four plans,
        // switches to the stacked layout.
        val fitsSingleLineColumns = plans.size == 3 && density.fontScale < 1.3f && plans.all { plan ->
            listOf(
                plan.displayName.orEmpty() to 14.sp,
                plan.priceText to 24.sp,
                plan.periodText to 12.sp,
            ).all { (text, size) ->
                measurer.measure(
                    text = text,
                    style = TextStyle(fontSize = size, fontWeight = FontWeight.SemiBold),
                ).size.width <= columnWidthPx
            }
        }
        if (fitsSingleLineColumns) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the three tiles equal widths, which matches the per-column
                // width used in the measurement.
                plans.forEach { plan -> MembershipPlanChoice(plan, Modifier.weight(1f)) }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stacked tiles fill the full width, so long labels have room to wrap.
                plans.forEach { plan -> MembershipPlanChoice(plan, Modifier.fillMaxWidth()) }
            }
        }
    }
}
