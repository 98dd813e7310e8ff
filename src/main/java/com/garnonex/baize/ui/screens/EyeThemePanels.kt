package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.EyeThemeCategory
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi

// The eye theme page's plain panels: category tabs, loading, error and empty states, notices.

/** The "全部" chip, then one chip per category; a null category means all themes. */
@Composable
internal fun ThemeCategoryTabs(
    categories: List<EyeThemeCategory>,
    selectedCategory: String?,
    onSelected: (String?) -> Unit,
) {
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { EyeThemeAllCategoryItem(selectedCategory, ThemePageState.NORMAL, onSelected) }
        items(categories, key = { it.id }) { EyeThemeCategoryItem(it, selectedCategory, ThemePageState.NORMAL, onSelected) }
    }
}

@Composable
internal fun LoadingPanel(text: String) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(text, color = secondaryMuted)
        }
    }
}

@Composable
internal fun ErrorPanel(title: String, message: String, retryText: String, onRetry: () -> Unit) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = secondaryInk)
            Text(message, color = secondaryMuted, fontSize = BaizeUi.supporting)
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(retryText) }
        }
    }
}

@Composable
internal fun EmptyPanel(title: String) {
    GlassPanel(Modifier.fillMaxWidth()) { Text(title, color = secondaryMuted) }
}

@Composable
internal fun SpecialPageNotice(text: String) {
    Text(text, color = secondaryMuted, fontSize = BaizeUi.supporting, modifier = Modifier.padding(vertical = 8.dp))
}

/** The page state's message above the library grid. */
@Composable
internal fun EyeThemeLibraryHeader(
    pageState: ThemePageState,
    message: String?,
    installationAvailable: Boolean,
    installedTheme: EyeTheme?,
    installedThemes: List<EyeTheme>,
) {
    message?.let {
        Text(it, color = if (pageState == ThemePageState.FAILED) materialThemeColorError else secondaryMuted, fontSize = BaizeUi.supporting)
    }
}

@Composable
internal fun ThemeGridPlaceholder(pageState: ThemePageState) {
    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        if (pageState == ThemePageState.LOADING) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun ThemeLibraryError(message: String, retryText: String, onRetry: () -> Unit) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(message, color = secondaryMuted)
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(retryText) }
        }
    }
}

/** An install under way: the theme's name (tap to view the installed themes), retry and back. */
@Composable
internal fun ThemeInstallProgress(themeName: String, onBack: () -> Unit, onViewInstalled: () -> Unit, onRetry: () -> Unit) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(themeName, color = secondaryInk, modifier = Modifier.clickable(onClick = onViewInstalled))
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("重试") }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("返回") }
        }
    }
}

/** The device's current theme under the grid. */
@Composable
internal fun LibraryFooter(
    installEnabled: Boolean,
    selectedThemeName: String?,
    pageState: ThemePageState,
    message: String?,
    catalog: EyeThemeCatalog?,
    deviceName: String,
) {
    catalog?.let { Text("当前：${currentEyeThemeName(it)}", color = secondaryMuted, fontSize = BaizeUi.supporting) }
}

@Composable
internal fun EyeThemeRetryLabel() {
    Text("重试")
}
