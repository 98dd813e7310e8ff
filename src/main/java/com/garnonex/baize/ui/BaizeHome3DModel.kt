/*
 * Shows a static hero image until a GLB model has been loaded into a Filament ModelViewer drawn on
 * a TextureView. Visibility is switched by alpha rather than by removing either layer. The
 * AndroidView factory builds the viewer, sets up lighting and loads the model synchronously, then
 * publishes the result through two remembered state values. A DisposableEffect keyed on the viewer
 * runs a Choreographer frame loop that lifecycle events start and stop. The factory must set
 * modelViewer before any rendering can begin.
 */
package com.garnonex.baize.ui

import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.R
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.ModelViewer
import java.nio.ByteBuffer

private const val TAG = "BaizeHome3DModel"

/**
 * Path inside the app's assets folder, also quoted in the failure log.
 */
private const val BAIZE_MODEL_ASSET = "models/baize_hyper3d_l0.glb"

@Composable
fun BaizeHome3DModel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Drives both alphas, so at any time one layer is fully shown and the other fully hidden.
    var modelLoaded by remember { mutableStateOf(false) }
    // Assigning this from the factory changes the DisposableEffect key, which is what starts the
    // frame loop.
    var modelViewer by remember { mutableStateOf<ModelViewer?>(null) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.baize_home_hero),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (modelLoaded) 0f else 1f),
            contentScale = ContentScale.Fit,
        )

        // If any step in the factory fails, the empty TextureView is still returned and stays at
        // alpha 0.
        AndroidView(
            factory = { viewContext ->
                val textureView = TextureView(viewContext).apply {
                    // A non-opaque view, together with the translucent blend mode and the
                    // zero-alpha clear colour, keeps the area around the model transparent.
                    isOpaque = false
                    surfaceTextureListener = null
                }
                runCatching {
                    FilamentRuntime.ensureLoaded()

                    val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
                        isOpaque = false
                    }

                    val viewer = ModelViewer(textureView, uiHelper = uiHelper).apply {
                        view.blendMode = View.BlendMode.TRANSLUCENT
                        view.antiAliasing = View.AntiAliasing.FXAA
                        view.ambientOcclusionOptions = view.ambientOcclusionOptions.apply {
                            enabled = true
                        }
                        view.bloomOptions = view.bloomOptions.apply {
                            enabled = false
                        }
                        renderer.clearOptions = renderer.clearOptions.apply {
                            clear = true
                            discard = true
                            // RGBA all zero: each frame starts from fully transparent black.
                            clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
                        }
                    }

                    // Lighting setup
                    val envBytes = context.assets.open("envs/default_env/default_env_ibl.ktx").use { it.readBytes() }
                    // The whole KTX file is read into memory; the loader returns both the indirect
                    // light and its cubemap.
                    val bundle = KTX1Loader.createIndirectLight(viewer.engine, ByteBuffer.wrap(envBytes))
                    viewer.scene.indirectLight = bundle.indirectLight
                    viewer.setIndirectLightCubemap(bundle.cubemap)
                    // Set after assignment so it overrides the bundle's intensity; the safe call
                    // does nothing if no light was attached.
                    viewer.scene.indirectLight?.intensity = 24_000f

                    viewer.engine.lightManager.apply {
                        // viewer.light is the ModelViewer's own sun entity, aimed slightly
                        // downward and toward negative z.
                        val sun = getInstance(viewer.light)
                        setDirection(sun, 0.0f, -0.45f, -1.0f)
                        setIntensity(sun, 72_000f)
                    }

                    val modelBytes = context.assets.open(BAIZE_MODEL_ASSET).use { it.readBytes() }
                    viewer.loadModelGlb(ByteBuffer.wrap(modelBytes))
                    // Fits the model into a unit cube so the focal length below frames it the same
                    // way whatever the model's original scale.
                    viewer.transformToUnitCube()
                    viewer.setCameraFocalLength(42f)
                    modelViewer = viewer
                    // A null asset means loading produced nothing, so the hero image stays
                    // visible.
                    modelLoaded = viewer.asset != null
                }.onFailure { throwable ->
                    Log.e(TAG, "Unable to load $BAIZE_MODEL_ASSET", throwable)
                    // Any exception from environment, light or model loading lands here and keeps
                    // the image showing.
                    modelLoaded = false
                    modelViewer = null
                }
                textureView
            },
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (modelLoaded) 1f else 0f),
        )
    }

    DisposableEffect(modelViewer, lifecycleOwner) {
        val viewer = modelViewer
        // Before the factory has run, or after it failed, there is nothing to render.
        if (viewer == null) return@DisposableEffect onDispose {}
        
        val choreographer = Choreographer.getInstance()
        // Shared by the callback, start and stop; it ends the self-reposting chain.
        var running = false
        
        // Re-posts itself every frame while running to keep rendering.
        val frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (!running) return
                // Posts the next frame before rendering; stop both clears the flag and removes any
                // pending post, so the chain ends even if doFrame is mid-run.
                choreographer.postFrameCallback(this)
                viewer.render(frameTimeNanos)
            }
        }
        
        fun start() {
            // Makes start idempotent, so a resume after the initial start never posts a second
            // callback.
            if (running) return
            running = true
            choreographer.postFrameCallback(frameCallback)
        }
        
        fun stop() {
            running = false
            choreographer.removeFrameCallback(frameCallback)
        }
        
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> start()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stop()
                else -> Unit
            }
        }
        
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Covers the case where the screen is already resumed when the effect runs.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            start()
        }
        
        // Runs on leaving composition or when either key changes, before the next effect instance
        // starts its own loop.
        onDispose {
            stop()
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
