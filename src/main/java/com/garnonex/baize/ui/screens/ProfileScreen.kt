/*
 * Builds the account page from the view model's state and starts a profile load whenever the
 * signed-in user's id changes. The available width decides between a wide layout (over 720dp) and
 * a narrow one, and that choice sets the margins, the column width and the font sizes. The page is
 * a header card followed by titled groups of tappable rows, and each row reports a route string
 * through onRoute. ProfileGroup wraps ProfileCard under a title, and ProfileRow draws one row
 * inside it. profileMembershipStatus turns the user's membership into the label that
 * ProfileMembershipBadge shows.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.statusLabel
import com.garnonex.baize.ui.BaizeBackground
import com.garnonex.baize.ui.BaizeMarkIcon
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.cloudBorder

import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

internal val ProfileGold = Color(0xFFE6B952)

/**
 * Stateless apart from the collected view-model state; all navigation is delegated to onRoute, so
 * the caller owns what each path string means.
 */
@Composable
fun ProfileScreen(
    viewModel: BaizeViewModel,
    onRoute: (String) -> Unit
) {
    val state by viewModel.state.collectAsState()
    val device = state.selectedDevice
    val user = state.user
    // Keyed on user?.id, so the load runs on first composition, again when the user changes
    // (including null to signed in), and is cancelled when the screen leaves composition.
    LaunchedEffect(user?.id) {
        try {
            viewModel.loadAccountProfile()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect's coroutine still stops when the key changes
            // or the screen leaves; only other failures are swallowed.
            throw e
        } catch (e: Exception) {
            // Loading errors are ignored.
        }
    }
    val density = LocalDensity.current
    // System bar insets are converted from pixels to dp here; only the narrow layout adds them to
    // its padding.
    val statusTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    val bottomSafe = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    BaizeBackground {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val width = maxWidth
            val contentWide = width > 720.dp
            // Horizontal margin: fixed 32dp when wide, otherwise 6.4% of the width rounded to
            // whole pixels. E.g. 390dp at density 3 gives 1170px × 0.064 = 74.88, rounded to 75px,
            // which is 25dp.
            val page = with(density) {
                (if (contentWide) 32.dp.roundToPx() else (width.toPx() * 0.064f).roundToInt()).toDp()
            }
            // Column width: 62.15% of the width when wide, 92.5% when narrow, again rounded to
            // whole pixels. E.g. 1000dp at density 2 gives 1243px, or 621.5dp. The page margins
            // are padding inside this width, so content gets stage minus twice page.
            val stage = with(density) {
                (if (contentWide) (width.toPx() * 0.6215f).roundToInt() else (width.toPx() * 0.925f).roundToInt()).toDp()
            }
            // Centred at the top. When narrow, the top padding clears the status bar and the
            // bottom padding leaves 120dp above the navigation bar inset; when wide, fixed values
            // are used and insets are ignored.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .width(stage)
                    .padding(
                        start = page,
                        top = if (contentWide) 32.dp else statusTop + 32.dp,
                        end = page,
                        bottom = if (contentWide) 48.dp else bottomSafe + 120.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                Text(
                    text = "我的",
                    color = secondaryInk,
                    fontSize = 28.sp,
                    lineHeight = 38.sp,
                    softWrap = false
                )
                // The header card has no click handler, so its chevron is only visual.
                ProfileCard(vertical = 16.dp, horizontal = 20.dp) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .background(secondarySoftBlue, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            BaizeMarkIcon(
                                color = secondaryInk,
                                modifier = Modifier.size(44.dp)
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                text = state.user?.displayName ?: "儿女账号",
                                color = secondaryInk,
                                fontSize = if (width > 720.dp) 22.sp else 20.sp,
                                lineHeight = if (width > 720.dp) 30.sp else 26.sp
                            )
                            Text(
                                text = device?.displayName ?: "还没有设备",
                                color = secondaryMuted,
                                fontSize = if (width > 720.dp) 16.sp else 15.sp,
                                lineHeight = if (width > 720.dp) 23.sp else 22.sp
                            )
                        }
                        SharedAppIconView(
                            SharedAppIcon.ChevronRight,
                            secondaryMuted,
                            18.dp,
                            Modifier.padding(top = 5.dp)
                        )
                    }
                }
                // The tighter 16dp gap and 48dp rows here also make ProfileRow shrink its icon
                // circle to 38dp.
                ProfileGroup("账号", 16.dp) {
                    ProfileRow(
                        icon = SharedAppIcon.Profile,
                        title = "个人资料",
                        tag = "profile-row",
                        minHeight = 48.dp,
                        onClick = { onRoute("/settings/identity") }
                    )
                    // With enabled = false the row is drawn at 45% opacity and ignores taps, so
                    // the empty onClick never runs.
                    ProfileRow(
                        icon = SharedAppIcon.Privacy,
                        title = "隐私与安全",
                        tag = "profile-privacy-row",
                        minHeight = 48.dp,
                        hideDivider = true,
                        enabled = false,
                        onClick = {}
                    )
                }
                ProfileGroup("会员服务") {
                    // The membership row sits on a gradient surface inside the group's card, with
                    // the status badge stacked below it.
                    ProfileMembershipSurface {
                        ProfileRow(
                            icon = SharedAppIcon.Membership,
                            title = "我的会员",
                            tag = "profile-membership-row",
                            minHeight = 48.dp,
                            hideDivider = true,
                            onClick = { onRoute("/membership") }
                        )
                        // A missing user gives a null membership, which profileMembershipStatus
                        // shows as the not-yet-synced label.
                        ProfileMembershipBadge(state.user?.membership)
                    }
                }
                ProfileGroup("设备") {
                    ProfileRow(
                        icon = SharedAppIcon.Settings,
                        title = "设备设置",
                        tag = "profile-device-row",
                        onClick = { onRoute("/settings") }
                    )
                    ProfileRow(
                        icon = SharedAppIcon.Share2,
                        title = "分享小组",
                        tag = "profile-circles-row",
                        hideDivider = true,
                        onClick = { onRoute("/circles") }
                    )
                }
                ProfileGroup("帮助与支持") {
                    ProfileRow(
                        icon = SharedAppIcon.Support,
                        title = "帮助中心",
                        tag = "profile-support-row",
                        hideDivider = true,
                        enabled = false,
                        onClick = {}
                    )
                }
                ProfileGroup("其他") {
                    ProfileRow(
                        icon = SharedAppIcon.About,
                        title = "关于白泽",
                        tag = "profile-about-row",
                        hideDivider = true,
                        onClick = { onRoute("/settings/about") }
                    )
                }
            }
        }
    }
}

/**
 * The single-line, tagged text lets tests find the membership label by
 * "profile-membership-status".
 */
@Composable
internal fun ProfileMembershipBadge(membership: Membership?) {
    Text(
        text = profileMembershipStatus(membership),
        modifier = Modifier
            .testTag("profile-membership-status")
            .background(Color(0xFFFBEFDA), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFF7C7B83),
        fontSize = 13.sp,
        lineHeight = 18.sp,
        maxLines = 1
    )
}

/**
 * Branch order matters. A pending sync outranks isActive, so an active membership with sync state
 * "pending" and no consumption exemption shows the checking label. An inactive membership whose
 * status or state is one of the listed terminal values (e.g. state "revoked") shows its
 * statusLabel. Any other unrecognised combination, e.g. status "trial" with an unknown state and
 * isActive false, falls through to the not-yet-synced label.
 */
fun profileMembershipStatus(membership: Membership?): String = when {
    membership == null -> "待同步"
    membership.sync?.state == "pending" && !membership.consumptionExempt -> "核对中"
    membership.isActive -> membership.statusLabel
    membership.status in setOf("none", "inactive", "expired") ||
        membership.state in setOf("none", "inactive", "expired", "revoked", "billing_retry") ->
        membership.statusLabel
    else -> "待同步"
}

/**
 * A white card with 22dp corners and a 1dp border. Its padding defaults to 12/16dp, and
 * ProfileGroup passes zero so its rows reach the card edges.
 */
@Composable
internal fun ProfileCard(
    vertical: androidx.compose.ui.unit.Dp = 12.dp,
    horizontal: androidx.compose.ui.unit.Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(1.dp, cloudBorder, shape)
            .padding(horizontal = horizontal, vertical = vertical),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Like ProfileCard, but with a left-to-right gradient fill and fixed padding. Its 11.5dp vertical
 * padding is an extra inset that ProfileGroup's zero-padded card does not add.
 */
@Composable
internal fun ProfileMembershipSurface(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFFAF2FC), Color(0xFFF7F3FF))
                ),
                shape
            )
            .border(1.dp, Color(0xFFF0EAF8), shape)
            .padding(horizontal = 16.dp, vertical = 11.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * spacing is the gap between the title and its card; the title is indented 5dp to line up with the
 * card's rounded corner.
 */
@Composable
internal fun ProfileGroup(
    title: String,
    spacing: androidx.compose.ui.unit.Dp = 9.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            modifier = Modifier.padding(start = 5.dp),
            color = Color(0xFF354C72),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp
        )
        ProfileCard(vertical = 0.dp, horizontal = 0.dp, content = content)
    }
}

/**
 * One row: an icon circle, a title that takes the remaining width, and a chevron. Its height grows
 * beyond minHeight if the title wraps.
 */
@Composable
internal fun ProfileRow(
    icon: SharedAppIcon,
    title: String,
    tag: String,
    minHeight: androidx.compose.ui.unit.Dp = 54.5.dp,
    enabled: Boolean = true,
    hideDivider: Boolean = false,
    onClick: () -> Unit
) {
    Box {
        // The divider is the Box's first child, so it sits at the row's top edge behind the row
        // content, inset 72dp to start past the icon.
        if (!hideDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 72.dp, end = 16.dp)
                    .height(1.dp)
                    .background(Color(0xFFF2F4F7))
            )
        }
        // Modifier order matters. Alpha comes before clickable, so the ripple fades too. Padding
        // comes after clickable, so the full row width, padding included, responds to taps and
        // carries the test tag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .testTag(tag)
                .alpha(if (enabled) 1f else 0.45f)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(if (minHeight == 48.dp) 38.dp else 40.dp)
                    .background(secondarySoftBlue, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                SharedAppIconView(icon, secondaryInk, 23.dp)
            }
            // weight(1f) takes up the leftover space, which keeps the chevron pinned to the end
            // whatever the title's length.
            Text(
                title,
                modifier = Modifier
                    .padding(start = 16.dp, end = 8.dp)
                    .weight(1f),
                color = secondaryInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
            SharedAppIconView(
                SharedAppIcon.ChevronRight,
                secondaryMuted,
                17.dp
            )
        }
    }
}
