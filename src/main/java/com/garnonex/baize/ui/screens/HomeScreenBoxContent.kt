/*
 * Lays out the home screen for one companion device inside a caller's BoxWithConstraints, or hands
 * off to HomeCollectionContent when no device is given. The layout is absolute: width and height
 * drive a set of dp positions for a cloud backdrop, a clipped companion stage, a header column and
 * an action footer, all stacked in one fixed-height box inside a vertical scroll. The header and
 * footer write their measured heights back into remembered state, and the next composition reruns
 * the position arithmetic with them. Clicks leave through the constructor's callbacks or by
 * setting the two MutableState flags the caller passes in.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.R
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.NewUserTaskHomeEntry
import com.garnonex.baize.data.NewUserTaskProgress
import com.garnonex.baize.data.UserIntimacy
import com.garnonex.baize.data.intimacySubtitle
import com.garnonex.baize.data.intimacyTitle
import com.garnonex.baize.ui.BaizeHomeV9Avatar
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.CompanionArtwork
import com.garnonex.baize.ui.CompanionVisual
import com.garnonex.baize.ui.DeviceConnectionBatteryStatus
import com.garnonex.baize.ui.DevicePrivacyMutedPill
import com.garnonex.baize.ui.ErrorNotice
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.companionVisual
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.CloudBorder
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted
import kotlin.math.roundToInt

/**
 * Holds every input for one composition of the home content; the only values it writes back are
 * the two MutableState flags, which it only ever sets to true.
 */
internal class HomeScreenBoxContent(
    private val device: BaizeDevice?,
    private val state: AppState,
    private val confirmedEmpty: Boolean,
    private val onBind: () -> Unit,
    private val onRetry: () -> Unit,
    private val onQuickMenuVisibilityChange: (Boolean) -> Unit,
    private val showPreparation: MutableState<Boolean>,
    private val actions: @Composable () -> Unit,
    private val localPreview: Boolean,
    private val heroActive: Boolean,
    private val showQuickMenu: Boolean,
    private val petName: String,
    private val heroForceFailure: Boolean,
    private val showDeviceStatus: MutableState<Boolean>,
    private val onSwitchDevice: () -> Unit,
    private val intimacy: UserIntimacy,
    private val relationshipProgress: Float?,
    private val taskEntry: NewUserTaskHomeEntry,
    private val onNewUserTask: () -> Unit,
    private val progress: NewUserTaskProgress?,
) {
    /**
     * Must run inside a BoxWithConstraints so maxWidth and maxHeight are known; every vertical
     * position below comes from them plus the two measured heights, so changing one constant
     * shifts the stage, cloud and footer together.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val density = LocalDensity.current
        val statusBarTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
        // The header starts 59.dp from the top, or 12.dp below the status bar if that is lower: a
        // 24.dp bar gives max(59, 36) = 59.dp, a 50.dp bar gives 62.dp.
        val statusTopPadding = maxOf(59.dp, statusBarTop + 12.dp)

        // Stage sizes scale with width only; at maxWidth 390.dp the stage is about 376.4.dp wide,
        // the companion about 367.5.dp tall and the stage depth 335.4.dp.
        val stageWidth = maxWidth * 0.965f
        val companionSize = stageWidth * 0.9764706f
        val stageDepth = maxWidth * 0.86f
        // Measured header and footer heights, seeded until the first layout pass.
        var petNameHeight by remember { mutableStateOf(165.dp) }
        var actionRowHeight by remember { mutableStateOf(126.dp) }
        // Content is never shorter than header, stage depth, footer and 56.dp of slack stacked; at
        // 390.dp wide with the seeded heights and a 59.dp top this is about 741.4.dp, so an
        // 844.dp-tall box needs no scrolling while a shorter one scrolls.
        val minimumHomeHeight = petNameHeight +
            statusTopPadding +
            stageDepth +
            actionRowHeight +
            56.dp
        val contentHeight = maxOf(maxHeight, minimumHomeHeight)
        // The footer sits 20.dp above the bottom of the content: 844 - 20 - 126 = 698.dp in the
        // running example.
        val footerTop = contentHeight - 20.dp - actionRowHeight
        // The stage runs from under the header to 12.dp above the footer, 224.dp to 686.dp in the
        // example.
        val stageTop = statusTopPadding + petNameHeight
        val stageBottom = footerTop - 12.dp
        // The companion's centre is 29.dp plus 40% of the stage depth above the footer (698 - 29 -
        // 134.16 ≈ 534.8.dp), and its frame top is half the companion height above that, about
        // 351.1.dp.
        val petCenter = footerTop - 29.dp - stageDepth * 0.4f
        val petFrameTop = petCenter - companionSize / 2
        // The cloud is a square wider than the screen, about 464.dp at 390.dp wide, moved down to
        // 416.dp above the footer top, which is 282.dp in the example.
        val cloudWidth = maxWidth * 1.1897436f
        val cloudOffset = footerTop - maxWidth * 1.0666667f

        // With no device the whole screen is the collection view, padded below the status bar;
        // none of the geometry above is used.
        if (device == null) {
            Box(Modifier
                .fillMaxSize()
                .statusBarsPadding()) {
                HomeCollectionContent(
                    state = state,
                    confirmedEmpty = confirmedEmpty,
                    onAdd = onBind,
                    onRetry = onRetry,
                    onMenu = { onQuickMenuVisibilityChange(true) },
                    onPreparation = { showPreparation.value = true },
                    actions = actions,
                )
            }
        } else {
        // The outer box scrolls and the inner one has the fixed height contentHeight and clips, so
        // children placed by offset cannot draw past it; children are drawn in order, so later
        // ones paint over earlier ones.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(contentHeight)
                    .clipToBounds(),
            ) {
            // Sized with requiredSize so it keeps its full width even though that is larger than
            // the screen.
            Image(
                painter = painterResource(R.drawable.cloud_home),
                contentDescription = null,
                modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = cloudOffset)
                .requiredSize(cloudWidth)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // Fade the cloud out over 40.dp ending at the stage bottom.
                    val c = (stageBottom - cloudOffset)
                        .toPx().coerceIn(1f, size.height)
                    // DstIn keeps the cloud only where the gradient is opaque: fully above c minus
                    // 40.dp (never above the image top), fading to nothing at c, and the clamped
                    // transparent end erases the whole cloud below the stage bottom.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.White, Color.Transparent),
                            startY = maxOf(c - 40.dp.toPx(), 0f),
                            endY = c,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
            contentScale = ContentScale.Fit,
            )
            // The stage is kept at least 1.dp tall so a very short box never gives a negative
            // height; its clip cuts off any part of the companion that spills above or below.
            Box(
                Modifier
                    .fillMaxWidth()
                    .offset(y = stageTop)
                    .height(maxOf(stageBottom - stageTop, 1.dp))
                    .clipToBounds()
                    .testTag("home-companion-stage"),
            ) {
                // The frame is moved within the stage by petFrameTop - stageTop (about 127.1.dp in
                // the example), and unbounded wrapContentSize lets it keep its full size even when
                // the stage is shorter than the companion.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = petFrameTop - stageTop)
                        .wrapContentSize(Alignment.TopCenter, unbounded = true)
                        .size(stageWidth, companionSize),
                ) {
                // Non-generic visuals get the animated avatar; key discards any state remembered
                // inside it whenever the device id or its visual changes.
                if (device.companionVisual != CompanionVisual.Generic) {
                    key(device.id, device.companionVisual) {
                        // Animation pauses while the quick menu is open.
                        BaizeHomeV9Avatar(
                            assetsVersion = device.assetsVersion,
                            petName = petName,
                            modifier = Modifier.fillMaxSize(),
                            animated = heroActive && !showQuickMenu,
                            forceAssetFailure = heroForceFailure,
                            visual = device.companionVisual,
                            device = device,
                        )
                    }
                } else {
                    CompanionArtwork(
                        device = device,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("home-generic-companion"),
                    )
                }
                }
                // privacyMuted is nullable, and null shows no pill, the same as false.
                if (device.privacyMuted == true) {
                    DevicePrivacyMutedPill(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 20.dp),
                    )
                }
            }
            // The header's measured height feeds petNameHeight, which moves stageTop and the
            // minimum height on the next composition; it includes the error notice and intimacy
            // card, so showing an error pushes the stage down.
            Column(
                Modifier
                    .fillMaxWidth()
                    .offset(y = statusTopPadding)
                    .padding(horizontal = 20.dp)
                    .onSizeChanged { petNameHeight = with(density) { it.height.toDp() } },
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selector is only clickable when the app state lists at least one device,
                    // and it is announced as a button.
                    Row(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("home-companion-selector")
                            .clickable(
                                enabled = state.devices.isNotEmpty(),
                                onClickLabel = null,
                                role = Role.Button,
                                onClick = onSwitchDevice,
                            )
                            .semantics(mergeDescendants = false) {
                                contentDescription = "切换幼灵"
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val petTitle = if (device == null) "欢迎回来" else petName
                        Text(
                            petTitle,
                            Modifier.weight(1f, fill = false),
                            color = Ink,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = BaizeFonts.text,
                            lineHeight = 40.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        if (device != null) {
                            BaizeIcon(
                                BaizeIconSymbol.ChevronDown,
                                color = Ink,
                                size = 20.dp,
                                modifier = Modifier.padding(start = 10.dp),
                            )
                        }
                    }
                    // A device with no entry in updateNotices gets no dot, the same as an entry
                    // whose any is false.
                    val badge = state.updateNotices[device.id]
                    HomeMoreButton(
                        showUpdateDot = badge?.any == true,
                        onClick = { onQuickMenuVisibilityChange(true) },
                    )
                }
                if (device != null) {
                    // Tapping the connection row only sets showDeviceStatus; showing the status is
                    // left to whoever reads that flag.
                    Row(
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable(role = Role.Button) { showDeviceStatus.value = true }
                            .testTag("home-connection-status")
                            .semantics { contentDescription = "查看设备状态" },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DeviceConnectionBatteryStatus(device)
                        SharedAppIconView(
                            SharedAppIcon.ChevronRight,
                            Muted,
                            14.dp,
                            Modifier.padding(start = 6.dp),
                        )
                    }
                } else {
                    Text(
                        "和你的幼灵，开始新的陪伴",
                        Modifier.padding(top = 6.dp),
                        color = Muted,
                        fontSize = 14.sp,
                    )
                }
                // Read once into a local so it can be smart-cast to non-null for ErrorNotice.
                val error = state.error
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorNotice(error, onRetry)
                }
                if (device != null) {
                    Spacer(Modifier.height(11.dp))
                    // The intimacy card: icon circle on the left, title, label and bar taking the
                    // rest of the width.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(22.dp))
                            .border(1.dp, CloudBorder, RoundedCornerShape(22.dp))
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(40.dp)
                                .background(Color(0xFFFFECEF), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            BaizeIcon(
                                SemanticIconId.Intimacy,
                                color = Color(0xFFF88CA0),
                                size = 23.dp,
                            )
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            val progressValue = relationshipProgress
                            // Progress is a fraction: 0.456 becomes 46%; null shows a placeholder
                            // label instead of a percentage.
                            val progressLabel = progressValue?.let { "${(it * 100).roundToInt()}%" } ?: "待同步"
                            HomeIntimacyLabels(intimacyTitle(intimacy), progressLabel)
                            // Known progress draws a plain bar with no gap and no stop dot;
                            // unknown progress draws only the empty track colour, with its own
                            // test tag and description so the two states can be told apart.
                            if (progressValue != null) {
                                LinearProgressIndicator(
                                    progress = { progressValue },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(7.dp)
                                        .clip(CircleShape)
                                        .testTag("home-intimacy-progress"),
                                    color = DeepBlue,
                                    trackColor = Color(0xFFEEF0F6),
                                    gapSize = 0.dp,
                                    drawStopIndicator = {},
                                )
                            } else {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(7.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFEEF0F6))
                                        .testTag("home-intimacy-unknown")
                                        .semantics { contentDescription = "亲密度进度待同步" },
                                )
                            }
                        }
                    }
                }
            }
            // The footer's measured height, including the spacer and the caller's actions, feeds
            // actionRowHeight, which moves footerTop and every position derived from it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .offset(y = footerTop)
                    .padding(horizontal = 20.dp)
                    .onSizeChanged { actionRowHeight = with(density) { it.height.toDp() } }
                    .testTag("home-actions-footer"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .then(
                            if (taskEntry != NewUserTaskHomeEntry.Hidden) {
                                Modifier
                                    .testTag("home-first-companion")
                                    .clickable(role = Role.Button, onClick = onNewUserTask)
                            } else {
                                Modifier
                            },
                        )
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Any entry other than Retry or Hidden gets the first-companion title.
                    val relationshipTitle = when (taskEntry) {
                        NewUserTaskHomeEntry.Retry -> "相伴进度"
                        NewUserTaskHomeEntry.Hidden -> intimacyTitle(intimacy)
                        else -> "初次相伴"
                    }
                    HomeRelationshipTitle(relationshipTitle)
                    Spacer(Modifier.height(7.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                taskEntry == NewUserTaskHomeEntry.Retry -> "进度待同步"
                                taskEntry == NewUserTaskHomeEntry.Hidden -> intimacySubtitle(intimacy)
                                progress?.hasDialogue == true -> "留下你们的陪伴故事"
                                else -> "和" + petName + "说说第一句话"
                            },
                            color = Muted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                        if (taskEntry != NewUserTaskHomeEntry.Hidden) {
                            SharedAppIconView(
                                SharedAppIcon.ChevronRight,
                                Muted,
                                13.dp,
                                Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
                actions()
            }
            // Padded by the raw status bar height rather than statusTopPadding, so it starts
            // higher than the header.
            if (localPreview) {
                Text(
                    "本地合成预览",
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = statusBarTop, end = 20.dp)
                        .testTag("home-local-preview"),
                    color = Muted,
                    fontSize = 10.sp,
                )
            }
            // Anchored to the bottom of the full content box, so when the content is taller than
            // the screen it is only seen after scrolling to the end.
            val spiritPowerMessage = state.spiritPowerMessage
            if (spiritPowerMessage != null) {
                Text(
                    spiritPowerMessage,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 2.dp)
                        .testTag("home-action-message"),
                    color = DeepBlue,
                    fontSize = 13.sp,
                )
            }
            }
        }
        }
    }
}
