package com.garnonex.baize.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.garnonex.baize.R

/**
 * The brand artwork as a square mark; the corner keeps the proportion of the welcome page's
 * 204dp artwork with its 42dp corner.
 */
@Composable
fun ShanhaiBrandMark(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.brand_companions),
        contentDescription = AppBrand.displayName,
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 42f / 204f)),
        contentScale = ContentScale.FillBounds,
    )
}
