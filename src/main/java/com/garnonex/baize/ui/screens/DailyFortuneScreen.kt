package com.garnonex.baize.ui.screens

import android.animation.ValueAnimator
import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.R
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.fortuneShareText
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.theme.cloud
import com.garnonex.baize.ui.theme.deepBlue
import com.garnonex.baize.ui.theme.ink
import com.garnonex.baize.ui.theme.muted

private val FortuneSerif = FontFamily(Font(R.font.baize_fortune_serif))
private val FortuneBackground = cloud
private val FortunePaper = Color(0xFFFFFFFF)
private val FortuneInk = ink
private val FortuneMuted = muted
private val FortuneAccent = deepBlue
private val FortuneOrnament = Color(0xFF8B82C6)
@Composable
fun DailyFortuneScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit
) {
    val userId = viewModel.state.collectAsState().value.user?.id
    val membership = viewModel.api.captureMembershipScope()
    // Keyed on account and membership, so a switch of either starts from a fresh DailyFortuneState
    // and a result loaded for the previous scope is never shown.
    val fortuneState = remember(userId, membership) { mutableStateOf(DailyFortuneState()) }
    // Reset under the same keys, so a request marker from the previous account or membership
    // cannot block requests in the new one.
    val requestInFlight = remember(userId, membership) { mutableStateOf<String?>(null) }
    // Starts as the inverse of the system animator setting. When animations are off, both tweens
    // below use 0 ms and the values jump straight to their targets.
    val suppressMotion = remember { mutableStateOf(!ValueAnimator.areAnimatorsEnabled()) }
    val scope = rememberCoroutineScope()
    val observedOwner = LocalLifecycleOwner.current
    val shareContext = LocalContext.current
    // Re-registered whenever the account, membership or lifecycle owner changes. The effect block
    // must end in a DisposableEffectResult, so the helper receives this scope to produce it.
    DisposableEffect(userId, membership, observedOwner) {
        observeFortuneLifecycle(
            observedOwner,
            suppressMotion,
            fortuneState,
            requestInFlight,
            this
        )
    }
    // Restarts under the same keys as the state above, so collection always writes into the state
    // that belongs to the current scope.
    LaunchedEffect(userId, membership, observedOwner) {
        // Collection runs only while the screen is resumed. It is cancelled on pause and started
        // again on each resume.
        observedOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            collectFortune(
                userId,
                viewModel,
                membership,
                fortuneState,
                suppressMotion
            )
        }
    }
    val refreshing = fortuneState.value.isLoading
    // A redraw is a load started with retryDraw set. Plain reloads do not count, so they never
    // trigger the rise and glow.
    val redrawing = refreshing && fortuneState.value.retryDraw
    // Lifts the scene 6 units up during a redraw and settles back to 0 once loading ends or motion
    // is suppressed.
    val riseTarget = if (redrawing && !suppressMotion.value) -6f else 0f
    val animatedRise by animateFloatAsState(
        targetValue = riseTarget,
        animationSpec = tween(
            durationMillis = if (suppressMotion.value) 0 else 700
        ),
        label = "fortune-rise"
    )
    val glowTarget = if (redrawing && !suppressMotion.value) 1f else 0f
    val animatedGlow by animateFloatAsState(
        targetValue = glowTarget,
        animationSpec = tween(
            durationMillis = if (suppressMotion.value) 0 else 700
        ),
        label = "fortune-glow"
    )
    val state = fortuneState.value
    val fortune = state.response
    val draw = fortune?.fortune
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FortuneBackground)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("fortune-back")
            ) {
                fortuneBackIcon()
            }
            Text(
                text = "每日灵签",
                modifier = Modifier.weight(1f),
                color = FortuneInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            // suppressMotion is not among the keys because its holder is remembered without keys
            // and is never replaced.
            val refreshAction = remember(
                fortuneState,
                requestInFlight,
                observedOwner,
                scope,
                userId,
                viewModel,
                membership
            ) {
                refreshFortuneAction(
                    observedOwner,
                    scope,
                    fortuneState,
                    requestInFlight,
                    userId,
                    viewModel,
                    membership,
                    suppressMotion
                )
            }
            IconButton(
                onClick = refreshAction,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("fortune-refresh"),
                enabled = !fortuneState.value.isLoading
            ) {
                BaizeIcon(
                    BaizeIconSymbol.Refresh,
                    "重新读取今日灵签",
                    if (fortuneState.value.isLoading) {
                        FortuneMuted.copy(alpha = 0.45f)
                    } else {
                        FortuneAccent
                    },
                    size = 20.dp
                )
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The result paper needs both the drawn flag and a fortune body. A drawn response
                // without a body falls through to the scene below.
                if (fortune?.drawn == true && draw != null) {
                    FortuneResultPaper(fortune)
                    // With a result already shown, an error does not hide it. The paper stays and
                    // only an inline retry is offered.
                    val retainedError = state.error
                    if (retainedError != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("fortune-retained-error"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "暂时未能更新，稍后再试",
                                modifier = Modifier.weight(1f),
                                color = FortuneMuted,
                                fontSize = 14.sp,
                                lineHeight = 22.sp
                            )
                            val retryAccept = remember(
                                fortuneState,
                                requestInFlight,
                                observedOwner,
                                scope,
                                userId,
                                viewModel,
                                membership
                            ) {
                                {
                                    // retryDraw = false refetches without counting as a draw, so
                                    // neither the redraw animation nor the redraw loading text
                                    // appears.
                                    requestFortune(
                                        observedOwner,
                                        scope,
                                        fortuneState,
                                        requestInFlight,
                                        userId,
                                        viewModel,
                                        membership,
                                        suppressMotion,
                                        retryDraw = false
                                    )
                                }
                            }
                            TextButton(
                                onClick = retryAccept,
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .testTag("fortune-retry")
                            ) {
                                fortuneRetryLabel()
                            }
                        }
                    }
                    Text(
                        text = "愿这一点微光，陪你走过今天",
                        color = FortuneMuted,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        textAlign = TextAlign.Center
                    )
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        FortuneAction(
                            label = "收下这份心意",
                            testTag = "fortune-accept",
                            onClick = onBack
                        )
                        // Keyed on fortune, so the shared text always comes from the response
                        // currently on screen.
                        val shareFortune = remember(
                            observedOwner,
                            viewModel,
                            userId,
                            membership,
                            fortune,
                            shareContext
                        ) {
                            {
                                // A tap that arrives after the screen has left the resumed state
                                // does nothing.
                                if (observedOwner.lifecycle.currentState.isAtLeast(
                                        Lifecycle.State.RESUMED
                                    )
                                ) {
                                    // Share only while the signed-in account and membership are unchanged
                                    val activeUser = viewModel.state.value.user
                                    if (
                                        activeUser?.id == userId &&
                                        viewModel.api.captureMembershipScope() == membership
                                    ) {
                                        val text = fortuneShareText(fortune)
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, text)
                                    }
                                    shareContext.startActivity(
                                        Intent.createChooser(
                                            intent,
                                            "分享寄语"
                                        )
                                    )
                                    }
                                }
                            }
                        }
                        TextButton(
                            onClick = shareFortune,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("fortune-share")
                        ) {
                            fortuneShareLabel()
                        }
                    }
                } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "山海有信\n今日予你",
                        color = FortuneInk,
                        fontSize = 32.sp,
                        fontFamily = FortuneSerif,
                        textAlign = TextAlign.Center,
                        lineHeight = 44.sp
                    )
                    Text(
                        text = "让幼灵送你一句今日寄语",
                        color = FortuneMuted,
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                        textAlign = TextAlign.Center
                    )
                }
                // drawn must be exactly false. A null response means nothing has loaded yet, so no
                // draw is offered until the server reports an undrawn day.
                val canDraw = fortune?.drawn == false &&
                    !state.isLoading &&
                    state.error == null
                // Passed to the scene as-is. When it is non-null, neither the draw button nor the
                // spinner below is shown.
                val errorCode = state.error
                val isRedraw = state.retryDraw
                val openDraw = remember(
                    fortuneState,
                    requestInFlight,
                    observedOwner,
                    scope,
                    userId,
                    viewModel,
                    membership
                ) {
                    {
                        // retryDraw = true marks this request as a draw, which turns on the rise,
                        // the glow and the redraw loading text.
                        requestFortune(
                            observedOwner,
                            scope,
                            fortuneState,
                            requestInFlight,
                            userId,
                            viewModel,
                            membership,
                            suppressMotion,
                            retryDraw = true
                        )
                    }
                }
                val secondaryAction = remember(
                    fortuneState,
                    requestInFlight,
                    observedOwner,
                    scope,
                    userId,
                    viewModel,
                    membership
                ) {
                    fortuneSecondaryAction(
                        fortuneState,
                        observedOwner,
                        scope,
                        requestInFlight,
                        userId,
                        viewModel,
                        membership,
                        suppressMotion
                    )
                }
                FortuneScene(
                    rise = animatedRise,
                    glow = animatedGlow,
                    canDraw = canDraw,
                    error = errorCode,
                    isRedraw = isRedraw,
                    onDraw = openDraw,
                    onSecondary = secondaryAction
                )
                // Three cases. A loaded response with no error shows the draw button, but only
                // when drawing is allowed. Loading, or no response yet with no error, shows the
                // spinner. An error leaves both out.
                if (errorCode == null && !state.isLoading && fortune != null) {
                    if (canDraw) {
                        // Remembered under the same keys as openDraw and also sends a draw
                        // request.
                        val openDrawAction = remember(
                            fortuneState,
                            requestInFlight,
                            observedOwner,
                            scope,
                            userId,
                            viewModel,
                            membership
                        ) {
                            {
                                requestFortune(
                                    observedOwner,
                                    scope,
                                    fortuneState,
                                    requestInFlight,
                                    userId,
                                    viewModel,
                                    membership,
                                    suppressMotion,
                                    retryDraw = true
                                )
                            }
                        }
                        FortuneAction(
                            label = "接住今日灵签",
                            testTag = "fortune-draw",
                            onClick = openDrawAction
                        )
                    }
                } else if (errorCode == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = FortuneAccent,
                            strokeWidth = 1.5.dp
                        )
                        // The wording tells a draw in progress apart from an ordinary wait for
                        // today's response.
                        Text(
                            text = if (redrawing) "幼灵正在拾来一签…" else "正在等待今日来信…",
                            modifier = Modifier.testTag("fortune-loading"),
                            color = FortuneMuted,
                            fontSize = 15.sp,
                            lineHeight = 24.sp
                        )
                    }
                }
                // Shown only while a draw is on offer, so it disappears during loading and after
                // an error.
                if (canDraw) {
                    Text(
                        text = "每天一签，愿你从容",
                        color = FortuneMuted,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        textAlign = TextAlign.Center
                    )
                }
                }
            }
        }
    }
}
