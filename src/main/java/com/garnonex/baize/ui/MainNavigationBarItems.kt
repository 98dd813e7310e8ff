/*
 * Draws the bottom bar as an equal-width row of icon-and-label cells, one per MainTab entry, and
 * reports each tap through onTabSelected after closing any open menu.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.garnonex.baize.ui.theme.BaizeUi

/**
 * One item per MainTab, in declaration order. A tap first closes the home menu when one is open,
 * then selects the tab; the selected Home tab shows the filled home icon.
 */
@Composable
internal fun MainNavigationBarItems(
    tab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    onDismissMenu: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells follow MainTab.entries order, and each gets weight 1f, so with N entries every
        // cell takes 1/N of the width.
        MainTab.entries.forEach { item ->
            val selected = item == tab
            // Icon and label share this one colour, so the selected cell is tinted as a whole.
            val color = if (selected) SecondaryDeepBlue else SecondaryMuted
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .selectable(selected = selected, role = Role.Tab) {
                        // The menu callback runs first and is skipped when null; tapping the tab
                        // that is already selected still reaches onTabSelected.
                        onDismissMenu?.invoke()
                        onTabSelected(item)
                    },
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only Home swaps to a separate selected icon; every other tab shows item.icon
                // whether selected or not.
                SharedAppIconView(
                    if (selected && item == MainTab.Home) SharedAppIcon.HomeSelected else item.icon,
                    color,
                    22.dp,
                )
                Text(item.label, color = color, fontSize = BaizeUi.navigationLabel)
            }
        }
    }
}
