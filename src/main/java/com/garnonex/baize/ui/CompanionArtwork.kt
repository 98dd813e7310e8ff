/*
 * Draws a device's companion pet. It takes the visual and display name from the device, and falls
 * back to the generic visual and a default name when device is null. It then shows the matching
 * awake or sleeping drawable over an optional tinted circle. The generic visual has no drawable,
 * so it shows a spirit icon above the pet name instead. The outer box carries a test tag built
 * from the visual's name and a spoken description built from the pet name.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.R
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.theme.ink
import com.garnonex.baize.ui.theme.softGold

@Composable
fun CompanionArtwork(
    device: BaizeDevice?,
    sleeping: Boolean = false,
    modifier: Modifier = Modifier,
    showBackdrop: Boolean = true
) {
    val visual = device?.companionVisual ?: CompanionVisual.Generic
    val petName = device?.resolvedPetName ?: "幼灵"
    // Only Baize and Zijiu map to drawables. Generic yields null, which takes the icon-and-name
    // branch below.
    val resourceId = when (visual) {
        CompanionVisual.Baize -> if (sleeping) R.drawable.companion_baize_sleeping else R.drawable.companion_baize_awake
        CompanionVisual.Zijiu -> if (sleeping) R.drawable.companion_zijiu_sleeping else R.drawable.companion_zijiu_awake
        CompanionVisual.Generic -> null
    }
    // The tag is lowercased, so a Zijiu visual gives the test tag companion-artwork-zijiu.
    Box(
        modifier = modifier.testTag("companion-artwork-${visual.name.lowercase()}").semantics { contentDescription = "${petName}形象" },
        contentAlignment = Alignment.Center
    ) {
        if (showBackdrop) {
            // The backdrop is a circle 92% of the box width, made square by aspectRatio. Zijiu
            // gets one tint and every other visual gets the other.
            Box(
                Modifier
                    .fillMaxWidth(0.92f)
                    .aspectRatio(1f)
                    .background(Color(if (visual == CompanionVisual.Zijiu) 0xFFF0EAF6 else 0xFFDFECE6), CircleShape)
            )
        }
        if (resourceId != null) {
            // The image has no description of its own because the outer Box already provides one,
            // so the pet is announced once.
            Image(
                painter = painterResource(resourceId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                BaizeIcon(SemanticIconId.Spirit, null, softGold, size = 48.dp)
                Text(petName, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
