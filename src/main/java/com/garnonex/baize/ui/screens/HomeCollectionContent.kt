/*
 * Renders the home screen's collection area as one of three cards: an empty card inviting the user
 * to add a device, a loading card with a spinner, or an error card with a reload button.
 * HomeCollectionContent picks the card from confirmedEmpty and the device load state. Every tap
 * goes back to the caller through its lambdas, and the only state it keeps is the scroll position.
 * HomeCollectionAction draws the pill button that the empty and error cards share. The caller's
 * actions slot and an optional message sit below the scrolling stage.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondaryPrimary
import com.garnonex.baize.ui.secondarySoftBlue

@Composable fun HomeCollectionContent(
    state: AppState,
    confirmedEmpty: Boolean,
    onAdd: () -> Unit,
    onRetry: () -> Unit,
    onMenu: () -> Unit,
    onPreparation: () -> Unit,
    actions: @Composable () -> Unit,
) {
    // True for any load state except Error, and only while confirmedEmpty is false. For example,
    // Loading with confirmedEmpty false gives true, Error gives false, and confirmedEmpty true
    // gives false whatever the state is.
    val loading = state.devicesLoadState != DeviceLoadState.Error && !confirmedEmpty
    Column(Modifier.fillMaxSize().padding(top = 18.dp, bottom = 24.dp).testTag("home-collection-viewport"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("home-collection-header"), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Text("欢迎回来", color = secondaryDeepBlue, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle appears only on the empty screen, so the header is a single line
                // while loading or after an error.
                if (confirmedEmpty) Text("和你的幼灵，开始新的陪伴", color = secondaryMuted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The more button appears only in Loading or Error; any other load state leaves the
            // header with just the title.
            if (state.devicesLoadState in setOf(DeviceLoadState.Loading, DeviceLoadState.Error)) HomeMoreButton(onClick = onMenu)
        }
        // BoxWithConstraints exposes the stage's maxHeight, which the inner column needs below.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().testTag("home-collection-stage")) {
            // heightIn(min = maxHeight) comes after verticalScroll, so the scrolled content is at
            // least as tall as the stage. The Center arrangement then keeps a short card
            // vertically centred, while taller content, such as text at a large font scale, can
            // still scroll.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {

                // confirmedEmpty is checked first, so it outranks an Error load state and shows
                // the empty card.
                if (confirmedEmpty) {
                    Column(Modifier.fillMaxWidth().testTag("home-empty-card").background(Color.White.copy(alpha = 0.66f), RoundedCornerShape(28.dp)).border(1.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(28.dp)).padding(horizontal = 24.dp, vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(66.dp).background(secondarySoftBlue, CircleShape), contentAlignment = Alignment.Center) { BaizeIcon(SemanticIconId.Add, null, secondaryDeepBlue, 34.dp) }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("还没有添加幼灵", color = secondaryInk, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                            Text("让幼灵待在身边，通过蓝牙连接，开始你们的陪伴。", color = secondaryMuted, fontSize = 16.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
                        }
                        // The button is disabled while the app-wide state.loading flag is set,
                        // which is separate from the local loading value above.
                        HomeCollectionAction("添加幼灵", Modifier.testTag("home-empty-add"), showAddIcon = true, enabled = !state.loading, onClick = onAdd)
                        // heightIn keeps a 48dp touch target, and wrapContentHeight centres the
                        // text vertically inside that taller clickable area.
                        Text("添加前需要准备什么？", modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onPreparation).wrapContentHeight(), color = secondaryMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                } else {
                    // The card takes 88.5% of the padded width, capped at 320dp. On a 400dp
                    // screen, 360dp × 0.885 ≈ 318.6dp, just under the cap. The test tag changes
                    // with loading so tests can tell the two cards apart.
                    Column(Modifier.widthIn(max = 320.dp).fillMaxWidth(0.885f).testTag(if (loading) "home-loading-card" else "home-error-card").background(Color.White.copy(alpha = 0.66f), RoundedCornerShape(28.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = secondaryDeepBlue, strokeWidth = 2.dp) else BaizeIcon(SemanticIconId.Retry, null, secondaryDeepBlue, 30.dp)
                        Text(if (loading) "正在寻找你的幼灵" else "暂时没能连接到幼灵", color = secondaryInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        // In the error case the text falls back from devicesError to the general
                        // error, then to a generic retry hint.
                        Text(if (loading) "正在同步设备和陪伴状态，请稍候。" else state.devicesError ?: state.error ?: "请稍后重试。", color = secondaryMuted, fontSize = 16.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
                        if (!loading) HomeCollectionAction("重新加载", Modifier.testTag("home-collection-retry"), onClick = onRetry)
                    }
                }
            }
        }
        // The footer sits outside the weighted stage, so it stays pinned below the card instead of
        // scrolling with it.
        Box(Modifier.fillMaxWidth().testTag("home-collection-footer"), contentAlignment = Alignment.Center) { actions() }
        // The message row takes space only when spiritPowerMessage is non-null.
        state.spiritPowerMessage?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp).testTag("home-action-message"), color = secondaryDeepBlue, fontSize = 13.sp) }
    }
}

/**
 * Draws a full-width pill button at least 48dp tall. When it is disabled, the fill drops to 44%
 * opacity and clickable ignores taps.
 */
@Composable private fun HomeCollectionAction(text: String, modifier: Modifier = Modifier, showAddIcon: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(secondaryPrimary.copy(alpha = if (enabled) 1f else 0.44f), CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The add icon and its 8dp gap are drawn only when showAddIcon is true, so the reload
        // button shows text alone.
        if (showAddIcon) {
            BaizeIcon(SemanticIconId.Add, null, Color.White, 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
