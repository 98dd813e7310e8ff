/*
 * Renders an identity-verification page whose status, errors and notices come from an
 * IdentityController. The controller's gateway forwards status reads, verification and minor-mode
 * refresh to viewModel.api. Observation of the identity runs only while the lifecycle is RESUMED.
 * The typed name, ID number and consent are cleared on ON_STOP, on disposal, on status changes and
 * before explanation, correction or refresh. With loginRequired set, a verified status with no
 * error and no loading calls onConfirmed, the back button is hidden and the support links sit
 * behind a toggle.
 */
package com.garnonex.baize.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.IdentityController
import com.garnonex.baize.data.IdentityGateway
import com.garnonex.baize.data.IdentityStatus
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.ui.secondaryDeepBlue
import kotlinx.coroutines.launch

/**
 * loginRequired switches between a gate shown before continuing and a settings page; onConfirmed
 * and additionalActions only matter in gate mode.
 */
@Composable
fun IdentityScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onSupport: () -> Unit,
    loginRequired: Boolean = false,
    onConfirmed: () -> Unit = {},
    additionalActions: (@Composable () -> Unit)? = null,
) {
    val appState by viewModel.state.collectAsState()
    // Read again on every recomposition and used as a remember key, so a scope that compares
    // unequal to the previous one builds a new controller.
    val membershipScope = viewModel.api.captureMembershipScope()
    // A new user id or scope builds a new controller, and the form fields below are keyed on it,
    // so anything typed for the old account is dropped.
    val controller = remember(appState.user?.id, membershipScope) {
        IdentityController(
            gateway = object : IdentityGateway {
                override suspend fun read(scope: MembershipRequestScope): IdentityStatus =
                    viewModel.api.identityStatus(scope)
                @Throws(ApiException::class)
                override suspend fun verify(
                    name: String,
                    id: String,
                    consent: Boolean,
                    purpose: String,
                    scope: MembershipRequestScope,
                ): IdentityStatus = viewModel.api.verifyIdentity(name, id, consent, purpose, scope)
                // The minorMode result is discarded; only the call itself matters here.
                override suspend fun refreshMinorMode(scope: MembershipRequestScope) {
                    viewModel.api.minorMode(scope)
                }
            },
            userId = { viewModel.state.value.user?.id },
            scope = viewModel.api::captureMembershipScope,
            invalidateSession = { viewModel.logout("登录状态已失效，请重新登录") },
        )
    }
    val state by controller.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    var realName by remember(controller) { mutableStateOf("") }
    var idNumber by remember(controller) { mutableStateOf("") }
    var agreed by remember(controller) { mutableStateOf(false) }
    var showExplanation by remember(controller) { mutableStateOf(false) }
    var accountServicesExpanded by remember(controller) { mutableStateOf(false) }
    var correcting by remember(controller) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // repeatOnLifecycle cancels observeIdentity when the screen leaves RESUMED and starts it again
    // on each resume.
    LaunchedEffect(controller, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { controller.observeIdentity() }
    }
    // Clears the sensitive input when the app is stopped and when the effect is disposed. Disposal
    // happens on leaving composition or when lifecycle or controller changes.
    DisposableEffect(lifecycle, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                realName = ""
                idNumber = ""
                agreed = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            realName = ""
            idNumber = ""
            agreed = false
        }
    }

    // Also runs on first composition. Any change to verifiedAt or correctionStatus empties the
    // form and leaves correction mode.
    LaunchedEffect(state.identity?.verifiedAt, state.identity?.correctionStatus) {
        realName = ""
        idNumber = ""
        agreed = false
        correcting = false
    }
    // Runs again whenever a key changes while the condition still holds, so onConfirmed can be
    // called more than once.
    LaunchedEffect(loginRequired, state.identity, state.loading, state.error) {
        if (loginRequired && state.identity?.verified == true && state.error == null && !state.loading) {
            onConfirmed()
        }
    }

    // Empties the form before switching to the explanation, so the values are not kept while the
    // page is hidden.
    fun openExplanation() {
        realName = ""
        idNumber = ""
        agreed = false
        showExplanation = true
    }

    // The early return replaces the whole page while the explanation is shown. BackHandler closes
    // only the explanation instead of leaving the screen.
    if (showExplanation) {
        BackHandler { showExplanation = false }
        ProtectionExplanationScreen(
            item = ProtectionExplanation.Identity,
            onBack = { showExplanation = false },
        )
        return
    }

    DetailPage(
        title = "实名认证",
        onBack = onBack,
        showBack = !loginRequired,
    ) {
        Column(
            modifier = Modifier.testTag(
                if (loginRequired) "identity-login-required" else "identity-settings"
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val status = state.identity
            // Branch order matters: loading wins over any status, and null means unknown. For
            // example, a verified status with ageBand "14_17" gets the minor label, and any other
            // band gets the adult label.
            ProtectionStatus(when {
                state.loading -> "正在确认"
                status == null -> "状态待确认"
                !status.verified -> "尚未认证"
                status.ageBand == "14_17" -> "已认证 · 14–17周岁"
                else -> "已认证 · 成年人"
            })
            state.error?.let { ProtectionNotice("暂时无法确认认证状态", it) }
            state.notice?.let { Text(it, color = secondaryDeepBlue, fontSize = 14.sp) }
            if (status?.reviewRequired == true) {
                ProtectionNotice("更正信息待复核", "复核完成前保留当前认证结果与未成年人模式限制。", warning = true)
            }
            if (status?.available == false) {
                ProtectionNotice("实名认证暂不可用", "请稍后重试。当前不收集认证信息。")
            }
            // Correction is offered only in settings mode to an already verified user. It is
            // disabled while verification is unavailable or a review is pending.
            if (status?.verified == true && !correcting && !loginRequired) {
                ProtectionAction(
                    title = "更正实名信息",
                    loading = state.loading,
                    enabled = status.available && !status.reviewRequired,
                    modifier = Modifier.testTag("identity-correct"),
                    onClick = {
                        correcting = true
                        realName = ""
                        idNumber = ""
                        agreed = false
                    },
                )
            }
            // The form shows for an unverified user or during correction. It is hidden when
            // verification is unavailable, confirmation is required or a review is pending.
            if (status?.available == true && !state.confirmationRequired && !status.reviewRequired &&
                (!status.verified || correcting)
            ) {
                ProtectionGroup {
                    IdentityForm(
                        realName = realName,
                        onRealNameChange = { realName = it },
                        idNumber = idNumber,
                        onIdNumberChange = { idNumber = it },
                        agreed = agreed,
                        onAgreedChange = { agreed = it },
                        correcting = correcting,
                        onCorrectingChange = { correcting = it },
                        state = state,
                        coroutineScope = coroutineScope,
                        controller = controller,
                        onOpenExplanation = ::openExplanation,
                    )
                }
            }
            // This is the exact negation of the form condition above, so the explanation link
            // appears whenever the form does not.
            if (status?.available != true || state.confirmationRequired || status.reviewRequired ||
                (status.verified && !correcting)
            ) {
                ProtectionLink(
                    "实名认证说明",
                    Modifier.testTag("identity-explanation"),
                    onClick = ::openExplanation,
                )
            }
            // Hidden while loading. The refresh runs in the composition's coroutine scope, so it
            // is cancelled if the screen leaves composition.
            if (!state.loading) {
                ProtectionTextAction("刷新认证状态", Modifier.testTag("identity-refresh")) {
                    realName = ""
                    idNumber = ""
                    agreed = false
                    coroutineScope.launch { controller.refreshIdentity() }
                }
            }

            // In gate mode the support link and any additionalActions appear only after the toggle
            // expands them. In settings mode the support link is always shown after a divider.
            if (loginRequired) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    ProtectionLink(
                        title = if (accountServicesExpanded) "收起帮助与账号服务" else "帮助与账号服务",
                        modifier = Modifier.testTag("identity-services-toggle"),
                        onClick = { accountServicesExpanded = !accountServicesExpanded },
                    )
                    if (accountServicesExpanded) {
                        ProtectionLink("帮助与售后", Modifier.testTag("identity-support"), onSupport)
                        additionalActions?.invoke()
                    }
                }
            } else {
                ProtectionDivider()
                ProtectionLink("帮助与售后", Modifier.testTag("identity-support"), onSupport)
            }
        }
    }
}
