package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.secondarySoftBlue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads and shows a theme preview image; the placeholder retries by bumping the retry counter,
// which is a key of the producer and restarts it.
@Composable
private fun EyePreview(
    model: BaizeViewModel,
    previewUrl: String?,
    themeName: String,
    modifier: Modifier,
) {
    // Keyed by the URL so a new preview starts again from zero retries.
    var retryCount by remember(previewUrl) { mutableStateOf(0) }
    val previewState = produceState<EyePreviewLoadState>(
        initialValue = EyePreviewLoadState.Loading,
        key1 = previewUrl,
        key2 = retryCount,
    ) {
        // The state holder outlives key changes, so without this reset a retry or new URL would
        // keep showing the previous result until loading ends.
        value = EyePreviewLoadState.Loading
        value = try {
            // No bytes and a null decode both end as Unavailable; decoding runs off the main
            // thread.
            model.api.eyeThemePreview(previewUrl)?.let { bytes ->
                withContext(Dispatchers.Default) { decodeEyePreview(bytes) }
            }?.let(EyePreviewLoadState::Ready) ?: EyePreviewLoadState.Unavailable
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the producer, when a key changes or the preview leaves
            // composition, stops it rather than being recorded as Unavailable.
            throw error
        } catch (_: Exception) {
            EyePreviewLoadState.Unavailable
        }
    }
    val loadState = previewState.value
    Box(
        modifier = modifier
            .background(secondarySoftBlue)
            .semantics { contentDescription = "$themeName 预览" },
        contentAlignment = Alignment.Center,
    ) {
        when (val state = loadState) {
            is EyePreviewLoadState.Ready -> Image(
                bitmap = state.bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            EyePreviewLoadState.Loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            EyePreviewLoadState.Unavailable -> PreviewPlaceholder { retryCount += 1 }
        }
    }
}
