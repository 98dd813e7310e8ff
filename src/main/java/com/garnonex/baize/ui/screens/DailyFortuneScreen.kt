/*
 * Shows a daily fortune page in Compose and drives its loading. All state sits in one
 * MutableState<DailyFortuneState> and one Job slot, and both are re-created when the user id or
 * membership request scope changes. Three paths call loadDailyFortune: a lifecycle observer, a
 * refresh loop that runs only while the screen is resumed, and taps routed through requestFortune.
 * loadDailyFortune writes back only if the account, scope and generation still match the ones it
 * started with. The body shows the drawn result paper with accept and share actions, or a scene
 * with a hanging paper, an error card or a loading row.
 */
package com.garnonex.baize.ui.screens

import android.animation.ValueAnimator
import android.content.Intent
import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.R
import com.garnonex.baize.data.DailyFortuneResponse
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.fortuneShareText
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.theme.cloud
import com.garnonex.baize.ui.theme.deepBlue
import com.garnonex.baize.ui.theme.ink
import com.garnonex.baize.ui.theme.muted
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.ensureActive

/**
 * Built once at file level and shared by every serif text here: page headline, paper glyphs, seal
 * characters and result title.
 */
private val FortuneSerif = FontFamily(Font(R.font.baize_fortune_serif))
private val FortuneBackground = cloud
private val FortunePaper = Color(0xFFFFFFFF)
/**
 * Kept internal, unlike the private colours around it, so other code in the module can use this
 * colour and FortuneAccent.
 */
internal val FortuneInk = ink
private val FortuneMuted = muted
internal val FortuneAccent = deepBlue
private val FortuneOrnament = Color(0xFF8B82C6)
/**
 * Screen entry point. It owns the fortune state and the request Job, and wires the lifecycle
 * observer, the resumed-only refresh loop and every tap handler to the same objects.
 */
@Composable
fun DailyFortuneScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit
) {
    // collectAsState subscribes to the view model, so signing in or out recomposes the screen and
    // changes the keys of the remember and effect calls below. The value is null while signed out.
    val userId = viewModel.state.collectAsState().value.user?.id
    // Read again on every recomposition. Keys and later equality checks compare against it, so a
    // new scope value resets state and makes in-flight results stale.
    val requestScope = viewModel.api.captureMembershipScope()
    // Keyed on account and request scope, so a switch of either starts from a fresh DailyFortuneState
    // and a result loaded for the previous scope is never shown.
    val fortuneState = remember(userId, requestScope) { mutableStateOf(DailyFortuneState()) }
    // Reset under the same keys, so a request marker from the previous account or request scope
    // cannot block requests in the new one.
    val requestInFlight = remember(userId, requestScope) { mutableStateOf<Job?>(null) }
    // Seeded from the system-wide animator setting and not keyed, so it survives account switches.
    // The lifecycle observer and the refresh loop get this same object. When it is true, both
    // tweens below last 0 ms and draws skip the 900 ms minimum.
    val suppressMotion = remember { mutableStateOf(!ValueAnimator.areAnimatorsEnabled()) }
    // Jobs launched from taps run in this composition scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // This owner gates taps and sharing (only when RESUMED) and scopes the refresh loop.
    val observedOwner = LocalLifecycleOwner.current
    // Context from the composition, used to start the share chooser activity.
    val shareContext = LocalContext.current
    // Re-registered whenever the account, request scope or lifecycle owner changes. The effect block
    // must end in a DisposableEffectResult, so the helper receives this scope to produce it.
    DisposableEffect(userId, requestScope, observedOwner) {
        observeFortuneLifecycle(
            observedOwner,
            suppressMotion,
            fortuneState,
            requestInFlight,
            this
        )
    }
    // repeatOnLifecycle starts the block each time the owner reaches RESUMED and cancels it when
    // the owner drops below. With no signed-in user, the block returns at once and waits for the
    // next resume.
    LaunchedEffect(userId, requestScope, observedOwner) {
        observedOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            dailyFortuneRefreshLoop(
                userId ?: return@repeatOnLifecycle,
                viewModel,
                requestScope,
                fortuneState,
                suppressMotion
            )
        }
    }
    // isLoading alone drives the spinner and disables refresh. The redraw animation also needs
    // retryDraw, so a plain read never lifts the paper.
    val refreshing = fortuneState.value.isLoading
    val redrawing = refreshing && fortuneState.value.retryDraw
    // With a redraw and motion on, the target is -6, which becomes translationY -6 dp on the paper
    // column and lifts it. Otherwise it is 0.
    val riseTarget = if (redrawing && !suppressMotion.value) -6f else 0f
    // With suppressMotion set, the 0 ms tween makes the value jump straight to its target.
    val animatedRise by animateFloatAsState(
        targetValue = riseTarget,
        animationSpec = tween(
            durationMillis = if (suppressMotion.value) 0 else 700
        ),
        label = "fortune-rise"
    )
    // Glow goes from 0 to 1 during a redraw and feeds FortuneScene's phase. That takes moon alpha
    // from 0.10 to 0.17 and star alpha from 0.55 to 0.85.
    val glowTarget = if (redrawing && !suppressMotion.value) 1f else 0f
    val animatedGlow by animateFloatAsState(
        targetValue = glowTarget,
        animationSpec = tween(
            durationMillis = if (suppressMotion.value) 0 else 700
        ),
        label = "fortune-glow"
    )
    // The state is read once here, so the branch choice and the flags below come from the same
    // snapshot.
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
                // Back button content, drawn inside the 48 dp touch target.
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
            // Keyed on every captured input, so the handler is rebuilt when the account, scope,
            // owner or state objects change. suppressMotion needs no key because its MutableState
            // object itself never changes.
            val refreshAction = remember(
                fortuneState,
                requestInFlight,
                observedOwner,
                scope,
                userId,
                viewModel,
                requestScope
            ) {
                refreshFortuneAction(
                    observedOwner,
                    scope,
                    fortuneState,
                    requestInFlight,
                    userId,
                    viewModel,
                    requestScope,
                    suppressMotion
                )
            }
            // Disabled while loading. requestFortune also drops taps while its own Job is active.
            IconButton(
                onClick = refreshAction,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("fortune-refresh"),
                enabled = !fortuneState.value.isLoading
            ) {
                // The icon greys to 45% muted while loading, so the disabled state is visible.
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
                // The result paper needs both drawn == true and a non-null fortune payload. Any
                // other response, or none yet, falls to the scene branch.
                if (fortune?.drawn == true && draw != null) {
                    FortuneResultPaper(fortune)
                    // An error that coexists with a drawn response shows as a small row under the
                    // paper, not the full error card.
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
                            // retryDraw = false makes this a plain read of today's fortune, not a
                            // new draw.
                            val retryAccept = remember(
                                fortuneState,
                                requestInFlight,
                                observedOwner,
                                scope,
                                userId,
                                viewModel,
                                requestScope
                            ) {
                                {
                                    // Goes through requestFortune, so the resumed check and the
                                    // single-job rule apply.
                                    requestFortune(
                                        observedOwner,
                                        scope,
                                        fortuneState,
                                        requestInFlight,
                                        userId,
                                        viewModel,
                                        requestScope,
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
                                retryButtonContent()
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
                        // Accepting only navigates back and makes no further request.
                        FortuneAction(
                            label = "收下这份心意",
                            tag = "fortune-accept",
                            onClick = onBack
                        )
                        // The response is a key, so the shared text always matches the fortune on
                        // screen.
                        val shareFortune = remember(
                            observedOwner,
                            viewModel,
                            userId,
                            requestScope,
                            fortune,
                            shareContext
                        ) {
                            {
                                // Taps that arrive while the screen is not resumed are ignored.
                                if (observedOwner.lifecycle.currentState.isAtLeast(
                                        Lifecycle.State.RESUMED
                                    )
                                ) {
                                    // Share only while the signed-in account and request scope are unchanged
                                    val activeUser = viewModel.state.value.user
                                    // The account or scope may have changed since this lambda was
                                    // built. If so, sharing is skipped so content from the old
                                    // session is not sent.
                                    if (
                                        activeUser?.id == userId &&
                                        viewModel.api.captureMembershipScope() == requestScope
                                    ) {
                                        // The text comes from fortuneShareText on the current
                                        // response and is sent as a plain-text ACTION_SEND through
                                        // a system chooser.
                                        val text = fortune.fortuneShareText()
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
                            shareButtonContent()
                        }
                    }
                } else {
                // Headline block for the undrawn, loading and error states.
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
                // Drawing is allowed only for a loaded response with drawn == false, not loading
                // and no error. Example: response drawn=false, isLoading=false, error=null gives
                // true, so the paper becomes clickable and the draw button and footer appear. A
                // null response gives false.
                val canDraw = fortune?.drawn == false &&
                    !state.isLoading &&
                    state.error == null
                // A non-null value switches FortuneScene to the error card and hides the spinner
                // row below.
                val errorCode = state.error
                // Read from state, so the error card's label tells a failed draw from a failed
                // read.
                val isRedraw = state.retryDraw
                // retryDraw = true asks the API for a draw, not a plain read.
                val openDraw = remember(
                    fortuneState,
                    requestInFlight,
                    observedOwner,
                    scope,
                    userId,
                    viewModel,
                    requestScope
                ) {
                    {
                        requestFortune(
                            observedOwner,
                            scope,
                            fortuneState,
                            requestInFlight,
                            userId,
                            viewModel,
                            requestScope,
                            suppressMotion,
                            retryDraw = true
                        )
                    }
                }
                // Handler for the error card's retry button, built by fortuneRetryAction with the
                // same inputs as the other handlers.
                val retryAction = remember(
                    fortuneState,
                    requestInFlight,
                    observedOwner,
                    scope,
                    userId,
                    viewModel,
                    requestScope
                ) {
                    fortuneRetryAction(
                        fortuneState,
                        observedOwner,
                        scope,
                        requestInFlight,
                        userId,
                        viewModel,
                        requestScope,
                        suppressMotion
                    )
                }
                // tilt and phase come from the animated values. showPaper makes the paper
                // clickable only when canDraw holds.
                FortuneScene(
                    tilt = animatedRise,
                    phase = animatedGlow,
                    showPaper = canDraw,
                    shownMsg = errorCode,
                    isRetry = isRedraw,
                    onDraw = openDraw,
                    onRetry = retryAction
                )
                // Three cases. Idle with a response and no error may show the draw button. No
                // error while loading or before any response shows the spinner row. An error shows
                // nothing here, since the card carries its own retry.
                if (errorCode == null && !state.isLoading && fortune != null) {
                    if (canDraw) {
                        val openDrawAction = remember(
                            fortuneState,
                            requestInFlight,
                            observedOwner,
                            scope,
                            userId,
                            viewModel,
                            requestScope
                        ) {
                            {
                                requestFortune(
                                    observedOwner,
                                    scope,
                                    fortuneState,
                                    requestInFlight,
                                    userId,
                                    viewModel,
                                    requestScope,
                                    suppressMotion,
                                    retryDraw = true
                                )
                            }
                        }
                        FortuneAction(
                            label = "接住今日灵签",
                            tag = "fortune-draw",
                            onClick = openDrawAction
                        )
                    }
                } else if (errorCode == null) {
                    // Spinner row. Its text depends on redrawing, so a draw and a plain read read
                    // differently.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = FortuneAccent,
                            strokeWidth = 1.5.dp
                        )
                        Text(
                            text = if (redrawing) "幼灵正在拾来一签…" else "正在等待今日来信…",
                            modifier = Modifier.testTag("fortune-loading"),
                            color = FortuneMuted,
                            fontSize = 15.sp,
                            lineHeight = 24.sp
                        )
                    }
                }
                // The footer line appears only when a draw is on offer.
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

/**
 * Starts a manual read (retryDraw false) or draw (true) in scope, kept in requestInFlight. A tap
 * while the screen is not resumed, or while another manual request runs, does nothing.
 */
internal fun requestFortune(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    fortuneState: MutableState<DailyFortuneState>,
    requestInFlight: MutableState<Job?>,
    userId: String?,
    viewModel: BaizeViewModel,
    requestScope: MembershipRequestScope,
    suppressMotion: MutableState<Boolean>,
    retryDraw: Boolean
) {
    // Checked at tap time, so taps while paused or stopped never start a request.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    // Only an active Job blocks. A finished or cancelled one lets the next tap through. Loads
    // started by the refresh loop are not held in this slot; loadDailyFortune's isLoading guard
    // covers those.
    if (requestInFlight.value?.isActive == true) return
    // The Job is stored so the next tap can see it. It runs in the composition scope and is
    // cancelled with it.
    requestInFlight.value = scope.launch {
        loadDailyFortune(userId, viewModel, requestScope, fortuneState, suppressMotion, retryDraw)
    }
}

/**
 * Performs one read or draw for userId. It marks the shared state as loading, calls the API, and
 * writes the result, cancellation or failure back only while the account, request scope and
 * generation still match the ones captured at the start. Loads from the loop and from taps share
 * this guard.
 */
internal suspend fun loadDailyFortune(
    userId: String?,
    viewModel: BaizeViewModel,
    requestScope: MembershipRequestScope,
    fortuneState: MutableState<DailyFortuneState>,
    suppressMotion: MutableState<Boolean>,
    draw: Boolean,
) {
    // Dropped whenever any other load, loop or manual, has the state marked as loading, so two
    // requests never overlap on one state object.
    if (fortuneState.value.isLoading) return
    // With no user there is nothing to fetch, and the state is left unchanged.
    if (userId == null) return
    fortuneState.value = fortuneState.value.beginning(draw)
    // Generation is read right after beginning(draw). Every later write compares against it, so
    // results from an older request cannot overwrite a newer one.
    val generation = fortuneState.value.generation
    // elapsedRealtime is monotonic, so wall-clock changes do not distort the minimum draw time.
    val startedAt = SystemClock.elapsedRealtime()
    try {
        // draw selects drawDailyFortune; otherwise dailyFortune reads the current state. Both use
        // the scope captured by the caller.
        val response = if (draw) viewModel.api.drawDailyFortune(requestScope) else viewModel.api.dailyFortune(requestScope)
        // A draw takes at least 900 ms in total.
        if (draw && !suppressMotion.value) delay((900L - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L))
        // Throws if the coroutine was cancelled during the call or the delay, so a cancelled load
        // goes to the cancellation branch and never writes received.
        coroutineContext.ensureActive()
        // All three must hold. A changed user, a changed membership scope, or a generation changed
        // by another load makes the response stale, and it is dropped without a write.
        val isStillCurrent = viewModel.state.value.user?.id == userId && viewModel.api.captureMembershipScope() == requestScope && fortuneState.value.generation == generation
        if (isStillCurrent) fortuneState.value = fortuneState.value.received(response, generation)
    } catch (cause: CancellationException) {
        val isStillCurrent = viewModel.state.value.user?.id == userId && viewModel.api.captureMembershipScope() == requestScope && fortuneState.value.generation == generation
        // Only the current request clears its own loading mark. A stale one leaves newer state
        // alone.
        if (isStillCurrent) fortuneState.value = fortuneState.value.cancelled(generation)
        throw cause
    } catch (cause: Exception) {
        val isStillCurrent = viewModel.state.value.user?.id == userId && viewModel.api.captureMembershipScope() == requestScope && fortuneState.value.generation == generation
        // Failures of stale requests are dropped silently, like stale successes.
        if (!isStillCurrent) return
        // An error that invalidates the session logs the user out instead of recording a failure.
        // The account change then resets the remembered state through the screen's keys.
        if (cause.invalidatesSession()) {
            viewModel.logout("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
            return
        }
        // The failure message depends on whether this was a draw. It becomes state.error, which
        // the error card displays.
        fortuneState.value = fortuneState.value.failed(if (draw) "\u8fd9\u5c01\u4fe1\u8fd8\u5728\u8def\u4e0a" else "\u5c71\u6d77\u6765\u4fe1\u6682\u672a\u62b5\u8fbe", generation)
    }
}

/**
 * Draws either the error card, when shownMsg is non-null, or the decorative scene with the hanging
 * paper. tilt moves the paper vertically and phase (0 to 1) brightens the moon and stars.
 */
@Composable
private fun FortuneScene(
    tilt: Float,
    phase: Float,
    showPaper: Boolean,
    shownMsg: String?,
    isRetry: Boolean,
    onDraw: () -> Unit,
    onRetry: () -> Unit,
) {
    val density = LocalDensity.current
    // Converting 28 dp to sp divides by the font scale, so the paper glyphs keep a fixed 28 dp
    // size whatever the user's text size.
    val vFontSize = with(density) { 28.dp.toSp() }
    if (shownMsg != null) {
        // 结果卡片：白底细描边，左上与右下两处角饰。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 280.dp)
                .shadow(5.dp, RectangleShape, ambientColor = FortuneInk.copy(alpha = .06f), spotColor = FortuneInk.copy(alpha = .06f))
                .background(FortunePaper)
                .testTag("fortune-error"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The frame is drawn first and the corner brackets over it.
            Canvas(Modifier.matchParentSize()) {
                drawRect(
                    color = FortuneOrnament.copy(alpha = .38f),
                    style = Stroke(width = 0.7.dp.toPx()),
                )
                val inset = 6.dp.toPx()
                val arm = 13.dp.toPx()
                // Example: the top-left point has x below half the width, so dx = 1 and its arms
                // run right and down. The bottom-right point gets dx = -1, so its arms run left
                // and up.
                listOf(Offset(inset, inset), Offset(size.width - inset, size.height - inset)).forEach { pt ->
                    val dx = if (pt.x < size.width / 2) 1 else -1
                    drawLine(FortuneOrnament.copy(alpha = .7f), pt, pt + Offset(dx * arm, 0f), strokeWidth = 0.8.dp.toPx())
                    drawLine(FortuneOrnament.copy(alpha = .7f), pt, pt + Offset(0f, dx * arm), strokeWidth = 0.8.dp.toPx())
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                Text("山海来信", color = FortuneOrnament, fontSize = 23.sp, fontFamily = FortuneSerif, lineHeight = 32.sp)
                Box(Modifier.width(46.dp).height(1.dp).background(FortuneOrnament.copy(alpha = .5f)))
                Text(
                    text = shownMsg,
                    color = FortuneInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 29.sp,
                )
                // onRetry comes from fortuneRetryAction on the screen. Only the label depends on
                // isRetry.
                FortuneAction(
                    label = if (isRetry) "重试" else "重新读取",
                    tag = "fortune-retry",
                    onClick = onRetry,
                )
            }
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 280.dp)
                .testTag("fortune-scene"),
            contentAlignment = Alignment.Center,
        ) {
            // 远景：月轮、三层远山与星点，按 360×280 的设计尺寸缩放。
            Canvas(Modifier.fillMaxWidth().height(280.dp)) {
                // The scene is authored in 360×280 units. Example: a 720×560 px canvas gives sx =
                // sy = 2, so the moon centre (180, 112) lands at (360, 224). A different aspect
                // ratio scales x and y unequally.
                val sx = size.width / 360f
                val sy = size.height / 280f
                withTransform({ scale(sx, sy, Offset.Zero) }) {
                    drawCircle(
                        color = FortuneOrnament.copy(alpha = .1f + .07f * phase),
                        radius = 98f,
                        center = Offset(180f, 112f),
                    )
                    // Each ridge runs from x 0 to 360. The path drops to y 280 at both ends and
                    // closes, filling a silhouette. Later entries sit lower and use higher alpha,
                    // so nearer hills draw over farther ones.
                    val ridges = listOf(
                        listOf(0f to 198f, 58f to 135f, 100f to 171f, 149f to 112f, 212f to 181f, 271f to 131f, 360f to 203f),
                        listOf(0f to 230f, 54f to 181f, 112f to 214f, 187f to 155f, 248f to 216f, 307f to 177f, 360f to 221f),
                        listOf(0f to 255f, 69f to 222f, 132f to 246f, 207f to 205f, 285f to 243f, 360f to 217f),
                    )
                    val alphas = listOf(.10f, .15f, .24f)
                    ridges.forEachIndexed { i, pts ->
                        val p = Path().apply {
                            moveTo(0f, 280f)
                            pts.forEach { lineTo(it.first, it.second) }
                            lineTo(360f, 280f)
                            close()
                        }
                        drawPath(p, FortuneAccent.copy(alpha = alphas[i]))
                    }
                    val stars = listOf(
                        Triple(45f, 74f, 2f), Triple(305f, 88f, 1.5f), Triple(322f, 178f, 2f),
                        Triple(30f, 168f, 1.4f), Triple(265f, 30f, 1.2f),
                    )
                    // Centres are shifted by r, so each triple's x and y act as the top-left of
                    // the star's bounding box.
                    stars.forEach { (x, y, r) ->
                        drawCircle(
                            color = FortuneOrnament.copy(alpha = .55f + .3f * phase),
                            radius = r,
                            center = Offset(x + r, y + r),
                        )
                    }
                }
            }

            // 纸签：挂在细线末端，整体随 tilt 向下平移。
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .graphicsLayer { translationY = tilt.dp.toPx() },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Thin string the paper hangs from, drawn above it.
                Box(Modifier.width(1.dp).height(17.dp).background(FortuneOrnament.copy(alpha = .7f)))
                // 纸签：白底轻投影，可点击抽签。
                val paperShape = RectangleShape
                // Clickable only when showPaper is true. The single contentDescription gives
                // screen readers one label for the whole paper, while the inner texts clear their
                // own semantics.
                Box(
                    modifier = Modifier
                        .width(176.dp)
                        .height(236.dp)
                        .shadow(6.dp, paperShape, ambientColor = FortuneInk.copy(alpha = .06f), spotColor = FortuneInk.copy(alpha = .06f))
                        .background(FortunePaper)
                        .clickable(
                            enabled = showPaper,
                            role = Role.Button,
                            onClick = onDraw,
                        )
                        .semantics { contentDescription = "接住今日灵签" }
                        .testTag("fortune-paper-draw"),
                    contentAlignment = Alignment.Center,
                ) {
                    // 纸面细线纹理。
                    FortunePaperLines(Modifier.matchParentSize())
                    Column(
                        verticalArrangement = Arrangement.spacedBy(13.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 顶部小圆环。
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .border(0.8.dp, FortuneOrnament.copy(alpha = 0.65f), CircleShape),
                        )
                        // clearAndSetSemantics keeps these glyphs out of accessibility, leaving
                        // the paper's description as the only label.
                        Text(
                            "山海",
                            modifier = Modifier.clearAndSetSemantics {},
                            color = FortuneInk,
                            fontSize = vFontSize,
                            fontFamily = FortuneSerif,
                            letterSpacing = with(density) { 7.dp.toSp() },
                            textAlign = TextAlign.Center,
                            lineHeight = with(density) { 38.dp.toSp() },
                        )
                        Text(
                            "来信",
                            modifier = Modifier.clearAndSetSemantics {},
                            color = FortuneInk,
                            fontSize = vFontSize,
                            fontFamily = FortuneSerif,
                            letterSpacing = with(density) { 7.dp.toSp() },
                            textAlign = TextAlign.Center,
                            lineHeight = with(density) { 38.dp.toSp() },
                        )
                        // 收尾的细横线。
                        Box(Modifier.width(26.dp).height(0.7.dp).background(FortuneOrnament.copy(alpha = 0.4f)))
                        // 底部印章。
                        FortuneSeal(char = "灵", size = 27.dp)
                    }
                }
            }
        }
    }
}

/**
 * Texture for the paper face. It draws 17 warped rule lines in narrow bands at the left and right
 * edges, plus small marks, a dash-dot-dash, a wavy arc and a divider in the left band.
 */
@Composable
private fun FortunePaperLines(modifier: Modifier) {
    Canvas(modifier) {
        // 纸面纹理：左右两栏的横线随余弦轻微弯曲，外加几处点缀。
        val w = size.width
        val h = size.height
        val warp = 3.5.dp.toPx()
        val bandW = 26.dp.toPx()
        // 左右两栏，各 17 道横线。
        for (i in 0..16) {
            val t = i / 16f
            val y = t * h
            // edge = warp·cos(2πt). At t = 0 or 1 it is 3.5 dp, at t = 0.25 it is 0, and at t =
            // 0.5 (i = 8) it is -3.5 dp. Lines are pushed outward at the top and bottom and inward
            // in the middle.
            val edge = warp * kotlin.math.cos(2f * Math.PI.toFloat() * t)
            // Four lines, 6, 7, 9 and 10, two on each side of the middle line, get a thicker
            // stroke and an end ring.
            val ringed = (i == 6 || i == 7 || i == 9 || i == 10)
            drawLine(
                color = FortuneInk.copy(alpha = 0.16f),
                start = Offset(-edge, y),
                end = Offset(bandW + 1.5.dp.toPx() - edge, y),
                strokeWidth = if (ringed) 0.7.dp.toPx() else 0.35.dp.toPx(),
            )
            if (ringed) {
                // 这几道横线的末端加一个墨圈。
                drawCircle(
                    color = FortuneOrnament.copy(alpha = 0.42f),
                    radius = 2.6.dp.toPx(),
                    center = Offset(bandW - 2.dp.toPx() - edge, y - 0.8.dp.toPx()),
                )
            }
            // Only the middle line, at t = 0.5, gets the faint ink dot.
            if (i == 8) {
                // 中线旁一点淡墨。
                drawCircle(
                    color = FortuneInk.copy(alpha = 0.10f),
                    radius = 3.2.dp.toPx(),
                    center = Offset(2.2.dp.toPx() - edge, y + 2.8.dp.toPx()),
                )
            }
            // Mirrors the left band. The left line starts at -edge and the right one ends at w +
            // edge, so both bend outward together.
            val ridx = w - (bandW + 1.5.dp.toPx()) + edge
            drawLine(
                color = FortuneInk.copy(alpha = 0.16f),
                start = Offset(ridx, y),
                end = Offset(w + edge, y),
                strokeWidth = 0.35.dp.toPx(),
            )
        }
        // 左栏下方三个小方框。
        val ori = Color(0xFF8E6E36)
        // Three small squares at 72%, 78% and 84% of the height. Their left x is (26 - 2.3 + 1.2)
        // / 2 = 12.45 dp.
        repeat(3) { k ->
            val cy = h * (0.72f + 0.06f * k)
            drawRect(
                color = ori.copy(alpha = 0.30f),
                topLeft = Offset((bandW - 2.3.dp.toPx() + 1.2.dp.toPx()) / 2f, cy),
                size = androidx.compose.ui.geometry.Size(2.3.dp.toPx(), 2.3.dp.toPx()),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 0.5.dp.toPx()),
            )
        }
        // 点线点记号。
        val cx = bandW / 2f - 0.5.dp.toPx()
        // The dash-dot-dash sits at 60% of the height, centred just left of the middle of the left
        // band.
        val cy2 = h * 0.60f
        drawLine(ori.copy(alpha = 0.55f), Offset(cx - 3.2.dp.toPx(), cy2), Offset(cx - 0.8.dp.toPx(), cy2), strokeWidth = 0.6.dp.toPx())
        drawCircle(ori.copy(alpha = 0.85f), radius = 0.9.dp.toPx(), center = Offset(cx, cy2))
        drawLine(ori.copy(alpha = 0.55f), Offset(cx + 0.8.dp.toPx(), cy2), Offset(cx + 3.2.dp.toPx(), cy2), strokeWidth = 0.6.dp.toPx())
        // 左栏一道波形细弧。
        val ent = Color(0xFF5A8A7A)
        val arc = Path()
        // Two quadratic segments starting at 30% height make an S-shaped wave about 7 dp wide.
        val ay = h * 0.30f
        arc.moveTo(1.2.dp.toPx(), ay + 5.dp.toPx())
        arc.quadraticTo(2.8.dp.toPx(), ay, 5.5.dp.toPx(), ay + 5.dp.toPx())
        arc.quadraticTo(6.5.dp.toPx(), ay + 9.dp.toPx(), 8.5.dp.toPx(), ay + 5.dp.toPx())
        drawPath(arc, color = ent.copy(alpha = 0.45f), style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 0.45.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        ))
        // Vertical divider at x = bandW, on the left band only.
        drawLine(
            color = FortuneInk.copy(alpha = 0.20f),
            start = Offset(bandW, 0f),
            end = Offset(bandW, h),
            strokeWidth = 0.35.dp.toPx(),
        )
    }
}

/**
 * Square seal of the given size with centred text. The font size follows the seal size, so one
 * component serves both the 27 dp seal on the paper and the 48 dp seal on the result.
 */
@Composable
private fun FortuneSeal(char: String, size: Dp) {
    // 印章：色块上居中一个白字。
    val seal = Color(0xFF8E6E36)
    Box(
        modifier = Modifier
            .size(size)
            .background(seal.copy(alpha = 0.82f), RectangleShape)
            .padding(2.3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 一层极淡的白色晕光。
        Canvas(Modifier.matchParentSize()) {
            val d = 0.55.dp.toPx()
            // Inside this Canvas, size refers to the Dp parameter, not the DrawScope size, so
            // size.toPx() converts the seal size. Example: 27 dp gives a radius of about 16.7 dp,
            // nudged 0.55 dp left and down.
            drawCircle(
                color = Color(0xFFFFFFFF).copy(alpha = 0.07f),
                radius = size.toPx() * 0.62f,
                center = Offset(size.toPx() * 0.5f - d, size.toPx() * 0.5f + d),
            )
        }
        Text(
            text = char,
            modifier = Modifier.clearAndSetSemantics { },
            color = Color(0xFFFFFFFF),
            fontSize = (size.value * 0.62f).sp,
            fontFamily = FortuneSerif,
            fontWeight = FontWeight.Medium,
            lineHeight = (size.value * 0.7f).sp,
        )
    }
}

/**
 * Filled accent button used for accept, draw and retry. The tag is applied per use, so tests can
 * find each one.
 */
@Composable
private fun FortuneAction(
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The minimum 48 dp height keeps the touch target usable with short labels.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RectangleShape)
            .background(FortuneAccent)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color(0xFFFFFFFF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Design-time preview of the idle scene with the paper lifted and partial glow.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun FortuneScene_Preview() {
    com.garnonex.baize.ui.theme.BaizeTheme {
        FortuneScene(
            tilt = 4f, phase = 0.6f, showPaper = true, shownMsg = null, isRetry = false,
            onDraw = {}, onRetry = {},
        )
    }
}

/**
 * Design-time preview of the error card, using a sample message.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun FortuneScene_PreviewResult() {
    com.garnonex.baize.ui.theme.BaizeTheme {
        FortuneScene(
            tilt = 0f, phase = 0.4f, showPaper = false, shownMsg = "左路禽走避之",
            isRetry = false, onDraw = {}, onRetry = {},
        )
    }
}

// The fortune result paper: date header, title, message, seal and suggestion.
@Composable
private fun FortuneResultPaper(response: DailyFortuneResponse) {
    // Renders nothing without a fortune payload. The screen only calls this after checking it.
    val fortune = response.fortune ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(5.dp, RectangleShape, ambientColor = FortuneInk.copy(alpha = 0.06f), spotColor = FortuneInk.copy(alpha = 0.06f))
            .background(FortunePaper)
            .testTag("fortune-result"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Thin frame with corner brackets at the top-left and bottom-right corners.
        Canvas(modifier = Modifier.matchParentSize()) {
            drawRect(
                color = FortuneOrnament.copy(alpha = 0.38f),
                style = Stroke(width = 0.7.dp.toPx()),
            )
            val inset = 6.dp.toPx()
            val arm = 13.dp.toPx()
            listOf(Offset(inset, inset), Offset(size.width - inset, size.height - inset)).forEach { corner ->
                val direction = if (corner.x < size.width / 2f) 1f else -1f
                val color = FortuneOrnament.copy(alpha = 0.70f)
                drawLine(
                    color = color,
                    start = corner,
                    end = corner + Offset(direction * arm, 0f),
                    strokeWidth = 0.8.dp.toPx(),
                )
                drawLine(
                    color = color,
                    start = corner,
                    end = corner + Offset(0f, direction * arm),
                    strokeWidth = 0.8.dp.toPx(),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Above 1.3× font scale, the header stacks label and date vertically. At 1.0 they
            // share one row, pushed to opposite edges.
            if (LocalDensity.current.fontScale > 1.3f) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("今日 · 山海来信", color = FortuneMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // A missing date renders as empty text, so the tagged node still exists.
                    Text(response.date ?: "", modifier = Modifier.testTag("fortune-date"), color = FortuneMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("今日 · 山海来信", color = FortuneMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(response.date ?: "", modifier = Modifier.testTag("fortune-date"), color = FortuneMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // Missing title, message or suggestion render as empty text, not as a missing element.
            Text(
                text = fortune.title ?: "",
                modifier = Modifier.testTag("fortune-title"),
                color = FortuneInk,
                fontSize = 28.sp,
                fontFamily = FortuneSerif,
                lineHeight = 39.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(Modifier.weight(1f), thickness = 0.7.dp, color = FortuneOrnament.copy(alpha = 0.55f))
                Box(Modifier.size(4.dp).background(FortuneOrnament, CircleShape))
            }
            Text(
                text = fortune.message ?: "",
                modifier = Modifier.testTag("fortune-message"),
                color = FortuneInk,
                fontSize = 18.sp,
                lineHeight = 29.sp,
            )
            // Wrapped in a Box so Column's End alignment pushes the seal to the right edge.
            Box(Modifier.align(Alignment.End)) { FortuneSeal("伴你", 48.dp) }
            // Tinted block for the day's suggested action, on a 7% accent background.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FortuneAccent.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("今日小行动", color = FortuneAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = fortune.suggestion ?: "",
                    modifier = Modifier.testTag("fortune-suggestion"),
                    color = FortuneInk,
                    fontSize = 17.sp,
                    lineHeight = 28.sp,
                )
            }
        }
    }
}
