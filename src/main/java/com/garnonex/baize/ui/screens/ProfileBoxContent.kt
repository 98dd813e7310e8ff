/*
 * Lays out the profile tab as one vertically scrolling column: a title, a profile card, a
 * membership surface and two groups of navigation rows. The usable screen height, less the
 * navigation bar inset and a further 62 dp, becomes a compression factor from 0 to 1. That factor
 * linearly shrinks row heights, gaps, spacers and top padding on short screens. Every row reports
 * taps through onRoute with a route string, and rows that need a device are enabled only when one
 * is passed in.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.AppState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.theme.BaizeFonts

import kotlin.comparisons.maxOf

@Composable
fun ProfileScreen(
    device: BaizeDevice?,
    state: State<AppState>,
    onRoute: (String) -> Unit,
) {
    val density = LocalDensity.current
    val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The top inset is taken from the union of the status bar and the display cutout, so the
    // larger of the two applies, then converted from pixels to dp.
    val topInset = with(density) {
        WindowInsets.statusBars
            .union(WindowInsets.displayCutout)
            .getTop(this)
            .toDp()
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Worked example: an available height of 746 dp gives (780 - 742) / 70 ≈ 0.54. A height of
        // 784 dp or more gives 0, and 714 dp or less gives 1.
        val availableContentHeight = maxHeight - navigationInset - 62.dp
        // Tightens spacing on short screens; large font scales keep the full layout.
        val compression = if (density.fontScale <= 1.3f) {
            ((780.dp - (availableContentHeight - 4.dp)) / 70.dp).coerceIn(0f, 1f)
        } else {
            0f
        }
        // At compression 0, rows are 54.5 dp and gaps are 9 dp. At compression 1 they shrink to 48
        // dp and 6 dp.
        val rowHeight = 54.5.dp - 6.5.dp * compression
        val groupGap = 9.dp - 3.dp * compression
        val topBlank = 63.dp
        // Top padding falls from 63 dp to 51 dp as compression rises. It never goes below the top
        // inset plus 12 dp, which keeps the title clear of the status bar or cutout.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(
                    top = maxOf(topBlank - 12.dp * compression, topInset + 12.dp),
                    bottom = 88.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "我的",
                modifier = Modifier.padding(start = 6.dp),
                color = secondaryInk,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = BaizeFonts.text,
                lineHeight = 39.sp,
            )
            // This spacer shrinks from 5 dp to 1 dp; the spacers below scale the same way.
            Spacer(Modifier.height(5.dp - 4.dp * compression))
            // The card and the membership surface get onRoute and state, and build their own
            // navigation from them.
            ProfileCard(content = ProfileCardContent(onRoute, state))
            Spacer(Modifier.height(8.dp - 2.dp * compression))
            ProfileMembershipSurface(content = ProfileMembershipContent(onRoute, state))
            Spacer(Modifier.height(18.dp - 10.dp * compression))
            ProfileGroup("陪伴内容", groupGap) {
                // The first row of each group passes hideDivider = true.
                ProfileRow(SharedAppIcon.Device, "幼灵管理", "profile-devices", rowHeight, hideDivider = true) { onRoute("devices") }
                // The row is disabled without a device. The click also re-checks the device
                // through let, so a null device never produces a route. The route embeds the
                // device id.
                ProfileRow(SharedAppIcon.Dialogue, "对话记录", "profile-dialogues", rowHeight, enabled = device != null) { device?.let { onRoute("list/dialogue/${it.id}") } }
                ProfileRow(SharedAppIcon.Memory, "幼灵记忆", "profile-memory", rowHeight, enabled = device != null) { device?.let { onRoute("list/memory/${it.id}") } }
                ProfileRow(SharedAppIcon.Spirit, "灵力明细", "profile-spirit", rowHeight) { onRoute("list/energy/account") }
            }
            Spacer(Modifier.height(16.dp - 10.dp * compression))
            ProfileGroup("服务与支持", groupGap) {
                // Service rows use a fixed 48 dp height, which equals a fully compressed content
                // row, so they never change with compression.
                ProfileRow(SharedAppIcon.Support, "帮助与售后", "profile-support", 48.dp, hideDivider = true) { onRoute("support") }
                ProfileRow(SharedAppIcon.Privacy, "隐私与数据", "profile-privacy", 48.dp) { onRoute("privacy") }
                ProfileRow(SharedAppIcon.Settings, "设置", "profile-settings", 48.dp) { onRoute("app-settings") }
                ProfileRow(SharedAppIcon.About, "关于山海幼灵", "profile-about", 48.dp) { onRoute("about") }
            }
        }
    }
}
