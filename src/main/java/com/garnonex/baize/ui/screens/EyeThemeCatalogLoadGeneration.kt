/*
 * Tags loads with increasing numbers; only the newest, not invalidated since, passes isLatest.
 */
package com.garnonex.baize.ui.screens

internal class EyeThemeCatalogLoadGeneration {
    private var latestGeneration = 0

    fun next(): Int {
        latestGeneration += 1
        return latestGeneration
    }

    fun invalidate() {
        latestGeneration += 1
    }

    fun isLatest(generation: Int): Boolean = generation == latestGeneration
}
