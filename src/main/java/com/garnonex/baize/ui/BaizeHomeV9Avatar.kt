/*
 * Shows the home-screen companion avatar as a WebView page. A drawn outline or artwork covers it
 * while it loads, and artwork replaces it if the page can't be read or the controller fails. The
 * page HTML is read off the main thread, seeded with the initial theme and kind, and handed to
 * BaizeAvatarController to build the WebView; from then on the controller's ready and failed flags
 * decide which layers show. Every recomposition pushes theme, motion and lifecycle settings back
 * into the controller, and a lifecycle observer keeps the resumed flag current. A transparent
 * overlay on top of all layers carries semantics and routes taps and long presses to the
 * controller once it is ready.
 */
package com.garnonex.baize.ui

import android.animation.ValueAnimator
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.data.BaizeDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Layers stack in this order: WebView, loading silhouette or artwork, failure artwork, then the
 * gesture overlay. The controller is rebuilt whenever context or visual changes, and the old one
 * is disposed.
 */
@Composable
internal fun BaizeHomeV9Avatar(
    assetsVersion: String?,
    petName: String,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    reduceMotion: Boolean = false,
    visual: CompanionVisual = CompanionVisual.Baize,
    device: BaizeDevice? = null,
    forceAssetFailure: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state, so the first frame already knows whether the host
    // is resumed before any observer event arrives.
    var lifecycleResumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Holds null while the read is in flight, then a success with the page text or a failure; it
    // reruns when context or forceAssetFailure changes.
    val html by produceState<Result<String>?>(initialValue = null, context, forceAssetFailure) {
        SystemClock.uptimeMillis()
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A forced failure takes the same path as a page that can't be read.
                check(!forceAssetFailure) { "avatar asset failure forced" }
                BaizeAvatarStartup.read(context)
            }
        }
    }
    // webView below is keyed on this controller, so a new controller resets it to null and the
    // launched effect builds a fresh WebView for it.
    val controller = remember(context, visual) {
        BaizeAvatarController()
    }
    val theme = BaizeAvatarTheme.fromAssetsVersion(assetsVersion)
    var webView by remember(controller) { mutableStateOf<WebView?>(null) }
    // A failed read counts as offline; a null result, meaning the read is still running, counts as
    // loading, not offline.
    val offline = html?.isFailure == true
    val loading = !controller.ready && !controller.failed && !offline

    LaunchedEffect(controller, html, animated, lifecycleResumed) {
        // Returns early while the page is unread or failed, when animation is off, when the host
        // isn't resumed, or once a WebView exists. Because lifecycleResumed is a key, a WebView
        // skipped while paused is built on resume.
        val current = html?.getOrNull() ?: return@LaunchedEffect
        if (!animated || !lifecycleResumed || webView != null) return@LaunchedEffect
        // Each call suspends until the next frame, so creation waits two frames after the effect
        // starts.
        withFrameNanos {}
        withFrameNanos {}
        // Every "<head>" occurrence gets the script, and a page without that exact tag gets no
        // initial theme or kind. Only Zijiu maps to "zijiu"; every other visual maps to "baize".
        val seeded = current.replace(
            "<head>",
            "<head><script>window.__baizeInitialTheme='${theme.wireValue}';" +
                "window.__baizeInitialKind='${if (visual == CompanionVisual.Zijiu) "zijiu" else "baize"}';" +
                "</script>"
        )
        webView = controller.create(context, seeded)
    }

    val motionEnabled = rememberCompanionMotionEnabled(animated)
    // Runs after each successful recomposition, so the controller always sees the latest
    // parameters. Reduced motion is forced on when rememberCompanionMotionEnabled returns false.
    SideEffect {
        controller.configure(
            theme = theme,
            animated = animated,
            resumed = lifecycleResumed,
            companion = visual,
            reduceMotion = reduceMotion || !motionEnabled
        )
    }

    DisposableEffect(controller, lifecycleOwner) {
        // Fires on every lifecycle event and recomputes from the current state rather than from
        // the event, so ON_PAUSE yields false and ON_RESUME yields true.
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleResumed = lifecycleOwner.lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED)
            controller.setResumed(lifecycleResumed)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Releases the controller when it is replaced or when the avatar leaves composition.
    DisposableEffect(controller) { onDispose { controller.dispose() } }

    val baseline = LocalViewConfiguration.current
    // Raises the long-press timeout to at least 500 ms and delegates everything else: a 400 ms
    // baseline becomes 500, while a 600 ms one stays 600. Only the gesture overlay sees this
    // configuration.
    val avatarGestureConfig = remember(baseline) {
        object : ViewConfiguration by baseline {
            override val longPressTimeoutMillis: Long =
                baseline.longPressTimeoutMillis.coerceAtLeast(500L)
        }
    }

    // Fades the WebView in over 200 ms once the controller reports ready.
    val reveal by animateFloatAsState(
        targetValue = if (controller.ready) 1f else 0f,
        animationSpec = tween(200), label = "baize-reveal"
    )
    // Fades the placeholder out over 200 ms when loading ends, whether it ends in success or
    // failure.
    val silhouetteAlpha by animateFloatAsState(
        targetValue = if (loading) 1f else 0f,
        animationSpec = tween(200), label = "baize-outline"
    )
    Box(modifier.testTag("baize-home-v9")) {
        // The WebView leaves the tree as soon as the controller fails, leaving the failure
        // artwork.
        webView?.takeUnless { controller.failed }?.let { view ->
            AndroidView(
                factory = { view },
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // Ranges from 0.01 at reveal 0 to 1.0 at reveal 1, so the view never reaches
                    // zero alpha while hidden.
                    alpha = 0.01f + reveal * 0.99f
                }
            )
        }
        // Checks the animated alpha rather than loading, so the placeholder keeps drawing through
        // its fade-out.
        if (silhouetteAlpha > 0f) {
            if (visual == CompanionVisual.Zijiu) {
                // Without a device, a local artwork device is built from the pet name with the
                // "zifeng" style.
                val artworkDevice = device ?: BaizeDevice("local-artwork", null, petName, "zifeng")
                CompanionArtwork(
                    device = artworkDevice,
                    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = silhouetteAlpha },
                )
            } else {
                // The outline breathes only while loading, while resumed, and while system
                // animators are on. ValueAnimator.areAnimatorsEnabled returns false when the
                // animator duration scale is zero.
                BaizeLoadingSilhouette(
                    animated = animated && loading && lifecycleResumed &&
                        ValueAnimator.areAnimatorsEnabled(),
                    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = silhouetteAlpha }
                )
            }
        }
        if (controller.failed || offline) {
            // Uses the passed device if there is one; otherwise a local device is styled "zifeng"
            // for Zijiu and "baize" for everything else.
            val artworkDevice = device ?:
                BaizeDevice("local-artwork", null, petName,
                    if (visual == CompanionVisual.Zijiu) "zifeng" else "baize")
            CompanionArtwork(device = artworkDevice, modifier = Modifier.fillMaxSize())
        }
        CompositionLocalProvider(LocalViewConfiguration provides avatarGestureConfig) {
            val gestureSource = remember { MutableInteractionSource() }
            // Drawn last, so it sits over every layer. Because enabled is tied to
            // controller.ready, taps are ignored while loading or failed, while the state
            // description still reports which of those applies.
            Box(
                Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                    contentDescription = "首页${petName}幼灵"
                    stateDescription = when {
                        controller.ready -> if (visual == CompanionVisual.Zijiu) "轻点摸摸，长按点点头" else "轻点摸摸，长按晕晕"
                        controller.failed || offline -> "形象暂时无法显示"
                        else -> "形象加载中"
                    }
                }.combinedClickable(
                    interactionSource = gestureSource, indication = null,
                    enabled = controller.ready, role = Role.Button,
                    onClickLabel = "摸摸", onClick = { controller.interact(BaizeAvatarInteraction.Happy) },
                    onLongClickLabel = if (visual == CompanionVisual.Zijiu) "点点头" else "晕晕",
                    onLongClick = { controller.interact(BaizeAvatarInteraction.Thinking) }
                )
            )
        }
    }
}

/**
 * Draws the Baize outline with a ground shadow as a soft, slightly blurred placeholder whose
 * opacity either breathes or stays fixed.
 */
@Composable
private fun BaizeLoadingSilhouette(animated: Boolean, modifier: Modifier = Modifier) {
    // Breathing swings opacity between 0.45 and 0.58, taking 1.1 s each way with reverse repeat;
    // static mode holds 0.52, inside that range.
    val breath = if (animated) {
        val pulse by rememberInfiniteTransition(label = "baize-loading")
            .animateFloat(
                initialValue = 0.45f, targetValue = 0.58f,
                animationSpec = infiniteRepeatable(tween(1_100), RepeatMode.Reverse),
                label = "soft-breath"
            )
        pulse
    } else {
        0.52f
    }
    Canvas(
        modifier.graphicsLayer { alpha = breath }.blur(0.8.dp)
    ) {
        // The scale unit s fits the outline to the box. A 300×300 box gives aspect 1, max(2.9,
        // 3.5) = 3.5 and s ≈ 85.7; a 600×200 box gives 3.5/3 ≈ 1.17, so the 2.9 floor applies and
        // s ≈ 69.0. Narrow boxes therefore scale by width (s = w/3.5), wide ones by height (s =
        // h/2.9).
        val s = size.height / maxOf(2.9f, 3.5f / (size.width / size.height))
        // Matches the outline's lowest point: y = -0.0287 maps to about center.y + (1.06 +
        // 0.0287)·s = center.y + 1.0887·s, so the shadow sits under the feet.
        val ground = center.y + 1.088708f * s
        // A flat oval 2.04·s wide and 0.07·s tall, centred on the ground line.
        drawOval(
            color = Color(0xFF718997).copy(alpha = 0.10f),
            topLeft = Offset(center.x - 1.02f * s, ground - 0.035f * s),
            size = Size(2.04f * s, 0.07f * s)
        )
        // The gradient starts 1.2·s above centre, just over the highest point (y = 2.1838 maps to
        // about 1.12·s above centre), and ends at the ground line.
        drawPath(
            path = baizeOutlinePath(s),
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFBCD0DD),
                    Color(0xFFE3DFD5)
                ),
                startY = center.y - 1.2f * s,
                endY = ground
            )
        )
    }
}

/** The Baize outline as a flat mark in one colour, fitted to its box like the loading silhouette. */
@Composable
internal fun BaizeMarkIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val s = size.height / maxOf(2.9f, 3.5f / (size.width / size.height))
        drawPath(baizeOutlinePath(s), color)
    }
}

/** The loading outline scaled by s around the canvas centre. */
private fun DrawScope.baizeOutlinePath(s: Float): Path = Path().apply {
    // The first point starts the contour and each later one adds a straight segment; close() then
    // joins the last point back to the first.
    loadingOutline.forEachIndexed { index, point ->
        val x = center.x + point.x * s
        // y is flipped so that a larger outline y goes up the screen, and outline y = 1.06 lands
        // on the canvas centre; for example, y = 0 maps to center.y + 1.06·s.
        val y = center.y + (1.06f - point.y) * s
        if (index == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

// 加载剪影的白泽轮廓点，以缩放单位 s 计，y 轴向上。
private val loadingOutline = """0.0598,2.1742 0.0789,2.1838 0.0789,2.1647 0.1364,2.1647 0.1364,2.1455 0.1938,2.1551 0.2225,2.1264 0.2703,2.1455 0.2703,2.1168 0.3278,2.136 0.3373,2.1072 0.3852,2.1168 0.3852,2.0977 0.3947,2.1168 0.4713,2.1072 0.5,2.0881 0.5096,2.1072 0.5383,2.1072 0.5383,2.0785 0.567,2.069 0.567,2.0403 0.5861,2.0498 0.6244,2.0116 0.6627,2.0116 0.6627,1.9924 0.7105,1.9733 0.7392,2.002 0.7967,2.002 0.8158,1.9733 0.8062,1.9063 0.8254,1.8967 0.8636,1.9063 0.8541,1.8776 0.8923,1.868 0.8828,1.8584 0.8923,1.8297 0.9306,1.8297 1.0072,1.7915 1.0359,1.801 1.0359,1.7819 1.0933,1.7819 1.0933,1.7628 1.1316,1.7628 1.1507,1.7436 1.1411,1.7245 1.1603,1.7149 1.189,1.7245 1.1986,1.6958 1.2273,1.6958 1.2368,1.6575 1.256,1.6575 1.2656,1.6288 1.2847,1.6192 1.2847,1.5809 1.3038,1.5714 1.3038,1.5522 1.3325,1.5522 1.3517,1.5331 1.3612,1.4757 1.3804,1.447 1.3708,1.3608 1.39,1.3321 1.39,1.2843 1.4091,1.246 1.3995,1.246 1.39,1.1503 1.3517,1.112 1.323,1.0163 1.3038,1.0163 1.3134,0.9972 1.3038,0.9876 1.3134,0.9685 1.2943,0.9589 1.3038,0.8728 1.2847,0.8537 1.2847,0.825 1.2943,0.825 1.2847,0.758 1.3038,0.7197 1.2847,0.7101 1.3038,0.6814 1.2847,0.6718 1.2943,0.6718 1.3038,0.6144 1.2847,0.5857 1.2847,0.5283 1.2656,0.5379 1.2368,0.4135 1.189,0.3656 1.1986,0.3561 1.189,0.2891 1.1507,0.2795 1.1507,0.2508 1.1316,0.2412 1.122,0.2029 1.1029,0.2125 1.0742,0.1551 1.055,0.1551 1.0646,0.1264 1.0455,0.1264 1.0359,0.0977 0.988,0.0881 0.988,0.0594 0.9689,0.069 0.9593,0.0403 0.9402,0.0307 0.9019,0.0307 0.8445,0.002 0.8254,0.0116 0.8158,-0.0076 0.7584,-0.0172 0.7584,-0.0267 -0.1507,-0.0287 -0.6388,-0.0287 -0.6675,-0.0172 -0.7153,-0.0267 -0.7823,0.002 -0.8014,-0.0076 -0.8014,0.0116 -0.8589,0.0211 -0.878,0.0403 -0.9067,0.0403 -0.9067,0.0594 -0.9354,0.0594 -0.945,0.1072 -0.9833,0.1168 -0.9833,0.136 -1.012,0.1455 -1.012,0.1647 -1.0311,0.1647 -1.0789,0.2125 -1.1364,0.3273 -1.1555,0.3273 -1.1555,0.3848 -1.1842,0.4422 -1.2033,0.4517 -1.2033,0.49 -1.2129,0.49 -1.2033,0.5092 -1.2225,0.5092 -1.2225,0.5379 -1.2416,0.557 -1.2321,0.6144 -1.2512,0.6144 -1.2416,0.6623 -1.2608,0.6623 -1.2512,0.691 -1.2703,0.691 -1.2512,0.7197 -1.2608,0.7293 -1.2512,0.7867 -1.2703,0.7867 -1.2703,0.8058 -1.2512,0.8154 -1.2512,0.8441 -1.2703,0.8632 -1.2703,0.8824 -1.2512,0.8919 -1.2608,0.9015 -1.2512,0.9398 -1.2703,0.9494 -1.2608,0.9589 -1.2703,1.0163 -1.3182,1.0546 -1.3182,1.0738 -1.3469,1.0833 -1.366,1.1694 -1.3947,1.1982 -1.3947,1.2747 -1.4043,1.2747 -1.3947,1.3991 -1.3852,1.3991 -1.3852,1.4661 -1.366,1.4661 -1.3565,1.5139 -1.3278,1.5235 -1.299,1.6288 -1.2703,1.6575 -1.2512,1.6575 -1.2416,1.6862 -1.2129,1.6862 -1.2033,1.7149 -1.1651,1.7149 -1.1555,1.734 -1.0694,1.7723 -1.0694,1.7915 -1.0311,1.7819 -1.0598,1.7532 -1.0885,1.7532 -1.0694,1.734 -1.0407,1.7628 -1.012,1.7532 -1.0024,1.7915 -0.9833,1.7915 -0.9833,1.7628 -0.9545,1.7628 -0.9737,1.7915 -0.9545,1.8297 -0.9354,1.8297 -0.9354,1.8489 -0.9258,1.8393 -0.8971,1.8489 -0.8971,1.868 -0.8684,1.868 -0.8589,1.8872 -0.8301,1.8967 -0.8397,1.9541 -0.8493,1.9541 -0.8397,1.9924 -0.7823,2.002 -0.7153,1.9541 -0.6962,1.9637 -0.6962,1.9828 -0.6675,1.9828 -0.6675,2.002 -0.6483,1.9924 -0.6388,2.0211 -0.5813,2.0211 -0.5622,2.0594 -0.5239,2.0594 -0.5239,2.0785 -0.4569,2.069 -0.4569,2.0881 -0.4282,2.0785 -0.4091,2.1072 -0.3804,2.1072 -0.3804,2.1168 -0.3325,2.0977 -0.3421,2.1264 -0.2943,2.1072 -0.2656,2.1264 -0.2177,2.1168 -0.2177,2.136 -0.1986,2.136 -0.189,2.1168 -0.189,2.1264 -0.1603,2.1264 -0.1507,2.1551 -0.1316,2.1455 -0.122,2.1647 -0.1124,2.1455 -0.0933,2.1551 0.0024,2.1455 0.012,2.1647""".split(" ").map {
    // Each token needs at least two comma-separated parts: extras are ignored, fewer throws
    // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
    val (x, y) = it.split(","); Offset(x.toFloat(), y.toFloat())
}
