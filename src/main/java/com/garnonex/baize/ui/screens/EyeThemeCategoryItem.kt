/*
 * Shows one category chip, which is active when its id equals categoryId and selects that id when
 * clicked.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garnonex.baize.data.EyeThemeCategory

/** A chip for one category; clicks are ignored while installing. */
@Composable
internal fun LazyItemScope.EyeThemeCategoryItem(
    category: EyeThemeCategory,
    categoryId: String?,
    pageState: ThemePageState,
    onSelectCategory: (String?) -> Unit,
) {
    // The remember keys include pageState, so the lambda is rebuilt when the state changes. While
    // INSTALLING, a click does nothing.
    EyeThemeCategoryChip(
        title = category.name,
        active = category.id == categoryId,
        onClick = remember(category, pageState, onSelectCategory) {
            { if (pageState != ThemePageState.INSTALLING) onSelectCategory(category.id) }
        },
    )
}
