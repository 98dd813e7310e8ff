/*
 * Wraps the membership terms in a full-width GlassPanel and passes the caller's legal state
 * through, so the buttons inside can choose which document opens.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.garnonex.baize.ui.GlassPanel

@Composable
internal fun MembershipOverviewGlassContent(
    legal: MutableState<LegalDocument?>,
) {
    GlassPanel(
        Modifier.fillMaxWidth(),
    ) {
        MembershipOverviewLegalContent(legal = legal)
    }
}
