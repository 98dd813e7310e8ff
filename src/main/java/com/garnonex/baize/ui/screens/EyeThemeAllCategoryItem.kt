package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The "全部" chip, selected when no category is chosen; clicks are ignored while installing. */
@Composable
internal fun LazyItemScope.EyeThemeAllCategoryItem(
    categoryId: String?,
    pageState: ThemePageState,
    onSelectCategory: (String?) -> Unit,
) {
    // The lambda is rebuilt when pageState or the callback changes. Without pageState as a key,
    // the remembered closure would keep testing a stale state. Passing null clears the category
    // filter.
    EyeThemeCategoryChip(
        title = "全部",
        active = categoryId == null,
        onClick = remember(pageState, onSelectCategory) {
            { if (pageState != ThemePageState.INSTALLING) onSelectCategory(null) }
        },
    )
}
