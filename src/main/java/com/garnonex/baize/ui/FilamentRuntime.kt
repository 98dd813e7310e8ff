package com.garnonex.baize.ui

import com.google.android.filament.utils.Utils

internal object FilamentRuntime {
    // Filament's native libraries are loaded once, when this object is first touched.
    init {
        Utils.init()
    }

    /**
     * Empty on purpose: calling it only makes the init block run.
     */
    fun ensureLoaded() {}
}
