package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog

// State read and write helpers used by the screen, and a helper that clears the pending request strings.

private fun readCatalog(state: MutableState<EyeThemeCatalog?>): EyeThemeCatalog? = state.value

private fun readTheme(state: MutableState<EyeTheme>): EyeTheme = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readPageState(state: MutableState<ThemePageState>): ThemePageState = state.value

/**
 * A null filter is returned as it is; no default is put in its place here.
 */
private fun readFilter(state: MutableState<String?>): String? = state.value

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing a MutableState value makes Compose recompose every composable that read it, so these
 * setters drive the screen updates.
 */
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDarkPreview(state: MutableState<Boolean>): Boolean = state.value

private fun writeDarkPreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAll(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingWallpaper(state: MutableState<String?>): String? = state.value

private fun readPendingPreview(state: MutableState<String?>): String? = state.value

private fun readPendingExport(state: MutableState<String?>): String? = state.value

private fun readPendingImport(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Resets all three pending request strings to null.
private fun clearPendingRequest(
    pendingWallpaper: MutableState<String?>,
    pendingPreview: MutableState<String?>,
    pendingExport: MutableState<String?>
) {
    // The import request is left as it is here; only the wallpaper, preview and export requests go
    // back to null, in that order.
    writePendingWallpaper(pendingWallpaper, null)
    writePendingPreview(pendingPreview, null)
    writePendingExport(pendingExport, null)
}
