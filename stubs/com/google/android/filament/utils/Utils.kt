// Stand-in for Filament's utils package (see ../Filament.kt). No native renderer is here, so
// Utils.init() fails as a missing native library does, and no viewer is ever made.
package com.google.android.filament.utils

import android.view.TextureView
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import java.nio.ByteBuffer

object Utils {
    fun init() {
        throw UnsatisfiedLinkError("Filament's native libraries are not part of this build")
    }
}

class IndirectLightBundle(val indirectLight: IndirectLight, val cubemap: Texture)

object KTX1Loader {
    fun createIndirectLight(engine: Engine, buffer: ByteBuffer): IndirectLightBundle =
        throw UnsupportedOperationException("no renderer")
}

class ModelViewer(val textureView: TextureView, val uiHelper: UiHelper) {
    init {
        // Unlike Filament's ModelViewer, construction calls Utils.init(), so it always throws
        // here.
        Utils.init()
    }

    val engine: Engine = Engine()
    val view: View = View()
    val renderer: Renderer = Renderer()
    val scene: Scene = Scene()
    val light: Int = 0
    var asset: Any? = null
        private set

    fun setIndirectLightCubemap(cubemap: Texture) {}
    /**
     * Does nothing, so asset stays null; Filament's loads the model into asset.
     */
    fun loadModelGlb(buffer: ByteBuffer) {}
    fun transformToUnitCube() {}
    fun setCameraFocalLength(focalLength: Float) {}
    fun render(frameTimeNanos: Long) {}
}
