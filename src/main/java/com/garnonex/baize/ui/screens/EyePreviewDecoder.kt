/*
 * Decodes a whole byte payload into a Compose ImageBitmap; if BitmapFactory cannot decode it, the
 * null passes through.
 */
package com.garnonex.baize.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun decodeEyePreview(payload: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(payload, 0, payload.size)?.asImageBitmap()
