/*
 * Keeps the main content hidden until an identity check allows entry, and shows a small in-gate
 * navigator until then. A controller built over the view model's API reports that decision. It is
 * refreshed once when created and again on retry or after identity is confirmed. While entry is
 * blocked, the string `page` selects an account, privacy, orders, legal or support screen, and
 * each one returns to "identity" or to its parent. A legal document picked on the legal page opens
 * in a reading sheet drawn over the current page.
 */
package com.garnonex.baize.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AndroidCheckoutState
import com.garnonex.baize.data.IdentityLoginState
import kotlinx.coroutines.CoroutineScope
import com.garnonex.baize.data.IdentityLoginController
import com.garnonex.baize.data.IdentityLoginGateway
import com.garnonex.baize.data.IdentityStatus
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MinorMode
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryCloud
import com.garnonex.baize.ui.secondaryInk
import kotlinx.coroutines.launch

@Composable
fun IdentityLoginGateScreen(viewModel: BaizeViewModel, content: @Composable () -> Unit) {
    val appState by viewModel.state.collectAsState()
    // Read again on every recomposition and used as a remember key, so a change of membership
    // scope rebuilds the controller along with a change of user.
    val scope = viewModel.api.captureMembershipScope()
    // Rebuilt whenever the signed-in user or membership scope changes, so each controller belongs
    // to one account and scope. userId reads viewModel.state.value at call time rather than
    // the appState captured here, so the controller always sees the latest user.
    val controller = remember(appState.user?.id, scope) {
        // The gateway object only forwards identity and minor-mode lookups to viewModel.api with
        // the scope the controller passes in.
        IdentityLoginController(
            gateway = object : IdentityLoginGateway {
                override suspend fun identity(scope: MembershipRequestScope): IdentityStatus = viewModel.api.identityStatus(scope)
                override suspend fun minorMode(scope: MembershipRequestScope): MinorMode = viewModel.api.minorMode(scope)
            },
            userId = { viewModel.state.value.user?.id },
            scope = viewModel.api::captureMembershipScope,
            invalidateSession = { viewModel.logout("登录状态已失效，请重新登录") }
        )
    }
    // This one state decides entry, the loading label, the error notice and whether IdentityScreen
    // or the status panel is shown.
    val loginState by controller.state.collectAsState()
    val gateScope = rememberCoroutineScope()
    // The navigation flags below are keyed on the controller, so switching account or scope resets
    // the expanded menu, the page and any open document to their defaults.
    var servicesExpanded by remember(controller) { mutableStateOf(false) }
    var page by remember(controller) { mutableStateOf("identity") }
    var legalDocument by remember(controller) { mutableStateOf<LegalDocument?>(null) }

    // The first check starts once per controller. LaunchedEffect cancels it if the controller is
    // replaced or the gate leaves composition.
    LaunchedEffect(controller) { controller.refresh() }

    // Once entry is allowed, the early return skips the back handler, the gate pages and the legal
    // sheet. key restarts content with fresh remembered state whenever the user id or scope
    // changes.
    if (loginState.mayEnterMain) {
        key(appState.user?.id, scope) {
            content()
        }
        return
    }
    // 登录过程中“返回”只回到实名认证主页，不退出到主应用。
    BackHandler { if (page != "identity") page = "identity" }
    val backToIdentity = { page = "identity" }
    // Remembered per view model so the same logout lambda is passed to the menu, IdentityScreen
    // and the status panel's back action.
    val logout = remember(viewModel) { { viewModel.logout() } }

    // This menu is shared: IdentityScreen shows it through additionalActions, and the status panel
    // shows it only when the services section is expanded.
    val menu: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().testTag("identity-gate-rights"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ProtectionLink(
                "用户协议与隐私政策",
                onClick = { page = "legal" },
                modifier = Modifier.testTag("identity-gate-legal")
            )
            ProtectionLink("账号与安全", onClick = { page = "account" }, modifier = Modifier.testTag("identity-gate-account"))
            ProtectionLink("隐私与数据", onClick = { page = "privacy" }, modifier = Modifier.testTag("identity-gate-privacy"))
            ProtectionLink("订单与权益", onClick = { page = "orders" }, modifier = Modifier.testTag("identity-gate-orders"))
            ProtectionLink("退出 / 切换账号", onClick = logout, modifier = Modifier.testTag("identity-gate-logout"))
        }
    }

    // Any value not listed here, including the initial "identity", falls through to else. That
    // branch shows IdentityScreen when requiresIdentity is set, where a confirmation launches a
    // refresh that may open the gate. Otherwise it shows the status panel, whose back action logs
    // out.
    when (page) {
        "support" -> SupportScreen(viewModel, backToIdentity)
        "account" -> AccountSecurityScreen(
            viewModel,
            onOpenDetail = { target -> if (target in setOf("profile-edit", "password")) page = target },
            onBack = backToIdentity
        )
        "explanation" -> ProtectionExplanationScreen(ProtectionExplanation.Identity, backToIdentity)
        "orders" -> IdentityGateOrdersScreen(
            viewModel,
            onBack = backToIdentity,
            onRecords = { page = "membership-history" }
        )
        "membership-history" -> MembershipHistoryScreen(
            viewModel,
            onBack = { page = "orders" },
            onOpenRedemptions = { page = "membership-redemptions" }
        )
        "privacy" -> PrivacyScreen(viewModel, onBack = backToIdentity)
        "legal" -> DetailPage("协议与隐私", backToIdentity) { GlassPanel(Modifier.fillMaxWidth()) { LegalPanelContent { legalDocument = it } } }
        "membership-redemptions" -> MembershipRedemptionsScreen(
            viewModel,
            onBack = { page = "membership-history" }
        )
        "profile-edit" -> AccountProfileScreen(viewModel, onBack = { page = "account" })
        "password" -> PasswordSettingsScreen(viewModel, onBack = { page = "account" })
        else -> if (loginState.requiresIdentity) IdentityScreen(viewModel, logout, { page = "support" }, loginRequired = true, onConfirmed = { gateScope.launch { controller.refresh() } }, additionalActions = menu)
        else DetailPage("实名认证", logout, scrollable = false) {
            Column(Modifier.fillMaxWidth().testTag("identity-login-gate"), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Shows the "confirming" label while a refresh is loading and the "pending" label
                // otherwise, since this panel is only reached when entry is still denied.
                ProtectionStatus(if (loginState.loading) "正在确认" else "状态待确认")
                ProtectionGroup {
                    // The retry runs in gateScope, which belongs to the gate's composition rather
                    // than to any single page.
                    LoginGateServicesContent(gateScope, controller, loginState)
                }
                ProtectionLink("实名认证说明", onClick = { page = "explanation" }, modifier = Modifier.testTag("identity-explanation"))
                ProtectionLink(
                    if (servicesExpanded) "收起帮助与账号服务" else "帮助与账号服务",
                    onClick = { servicesExpanded = !servicesExpanded },
                    modifier = Modifier.testTag("identity-services-toggle")
                )
                // The support link and the shared rights menu appear here only when expanded.
                // IdentityScreen receives the same menu through additionalActions.
                if (servicesExpanded) {
                    ProtectionLink("帮助与售后", onClick = { page = "support" }, modifier = Modifier.testTag("identity-gate-support"))
                    menu()
                }
            }
        }
    }
    // Set only by the legal panel's callback and cleared on dismiss. Because it is drawn after the
    // when, the sheet overlays whichever page is current.
    legalDocument?.let { document ->
        SecondaryReadingSheet(
            title = document.title,
            onDismiss = { legalDocument = null },
            pageBrush = Brush.verticalGradient(listOf(secondaryCloud, secondaryCloud))
        ) {
            Text(document.content, color = secondaryInk, fontSize = 17.sp, lineHeight = 24.sp, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun IdentityGateOrdersScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onRecords: () -> Unit
) {
    // Both flows are collected here so the orders group recomposes when either the account or the
    // checkout state changes.
    val account by viewModel.state.collectAsState()
    val checkout by viewModel.checkout.state.collectAsState()
    DetailPage("订单与权益", onBack) {
        ProtectionGroup {
            OrdersGroupContent(viewModel, onRecords, account, checkout)
        }
    }
}

/** The gate's state while entry is not yet allowed: the problem, if any, and a way to check again. */
@Composable
private fun ColumnScope.LoginGateServicesContent(
    gateScope: CoroutineScope,
    controller: IdentityLoginController,
    loginState: IdentityLoginState,
) {
    // The notice appears only when the state carries an error message, and that message is shown
    // as its body.
    loginState.error?.let { ProtectionNotice("暂时无法确认认证状态", it) }
    // The button is never disabled; loading only changes its look, and each press launches another
    // controller.refresh() in gateScope.
    ProtectionAction(
        title = "重新确认",
        loading = loginState.loading,
        enabled = true,
        modifier = Modifier.testTag("identity-gate-retry"),
    ) { gateScope.launch { controller.refresh() } }
}

/** The two legal documents; each opens in the reading sheet. */
@Composable
private fun LegalPanelContent(onOpen: (LegalDocument) -> Unit) {
    // One link per enum entry in declaration order, with the entry's name making each test tag
    // distinct.
    LegalDocument.entries.forEach { document ->
        ProtectionLink(document.title, Modifier.testTag("identity-gate-legal-${document.name}")) { onOpen(document) }
    }
}

/** The account's membership as last loaded, the orders the checkout knows, and the purchase records. */
@Composable
private fun ColumnScope.OrdersGroupContent(
    viewModel: BaizeViewModel,
    onRecords: () -> Unit,
    account: AppState,
    checkout: AndroidCheckoutState,
) {
    val membership = account.user?.membership
    // A missing user, a missing membership and an inactive membership all show the not-member
    // label.
    ProtectionStatus(if (membership?.isActive == true) "会员有效" else "未开通会员")
    checkout.orders.forEach { order -> Text("${order.productName} · ${order.state}", color = secondaryInk, fontSize = 15.sp) }
    (checkout.error ?: checkout.notice)?.let { Text(it, color = secondaryInk, fontSize = 14.sp) }
    ProtectionLink("购买记录", Modifier.testTag("identity-gate-records"), onRecords)
}
