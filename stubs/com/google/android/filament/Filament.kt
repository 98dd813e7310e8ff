// Stand-in for the Filament renderer, which no registry here serves. Only the members the app names.
// Its native libraries can't be loaded (utils.Utils.init() fails), so the app keeps its hero image.
package com.google.android.filament

class View {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }

    class AmbientOcclusionOptions { var enabled: Boolean = false }
    class BloomOptions { var enabled: Boolean = false }

    var blendMode: BlendMode = BlendMode.OPAQUE
    /**
     * Starts at NONE here, whereas Filament's View defaults to FXAA.
     */
    var antiAliasing: AntiAliasing = AntiAliasing.NONE
    var ambientOcclusionOptions: AmbientOcclusionOptions = AmbientOcclusionOptions()
    var bloomOptions: BloomOptions = BloomOptions()
}

class Renderer {
    class ClearOptions {
        var clear: Boolean = false
        var discard: Boolean = true
        var clearColor: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    }

    var clearOptions: ClearOptions = ClearOptions()
}

class IndirectLight { var intensity: Float = 30_000f }

class Texture

class Scene { var indirectLight: IndirectLight? = null }

class LightManager {
    fun getInstance(entity: Int): Int = entity
    /**
     * Empty, unlike Filament, where these set the light's direction and intensity.
     */
    fun setDirection(instance: Int, x: Float, y: Float, z: Float) {}
    fun setIntensity(instance: Int, intensity: Float) {}
}

class Engine { val lightManager: LightManager = LightManager() }
