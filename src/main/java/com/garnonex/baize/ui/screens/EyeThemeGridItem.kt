package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.EyeThemeCategory
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.remember
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.GlassPanel
import kotlinx.coroutines.CoroutineScope

// 眼睛主题页的网格项：当前主题、说明、进行中的更新进度与分类横向列表
@Composable
internal fun EyeThemeGridItem(
    catalog: MutableState<EyeThemeCatalog?>,
    firmwareReady: Boolean,

    categories: List<EyeThemeCategory>,
    pendingRequestId: MutableState<String?>,
    pendingRequestTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    categoryId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    selectedTheme: MutableState<EyeTheme?>,
) {
    // Stacks the current-theme line, the description, any update progress, the firmware warning
    // and the category row with 16dp gaps; everything except the description depends on
    // catalog.value, so before the catalog loads only the description shows.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The current name is worked out from the loaded catalog by currentEyeThemeName; while
        // catalog.value is null this line is left out.
        catalog.value?.let { loadedCatalog ->
            Text("当前：${currentEyeThemeName(loadedCatalog)}", color = secondaryInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("选择一套眼睛动画，应用后设备会自动完成下载、校验和重启。", color = secondaryMuted, fontSize = 13.sp)
        // The progress card, firmware warning and category row share this block, so none of them
        // appears until a catalog has been loaded.
        catalog.value?.let { loadedCatalog ->
            // 仅显示未终结且与当前请求匹配的操作
            val operation = loadedCatalog.operation
                ?.takeUnless { it.isTerminal ||
                    !isEyeThemeOperationDisplayable(
                        it, pendingOperationId.value, pendingRequestTargetKey.value,
                    ) }
            // The operation is dropped when it is terminal or when isEyeThemeOperationDisplayable
            // rejects it against the pending operation id and pending target key, so a finished or
            // unrelated update shows no card.
            if (operation != null) {
                // 按 targetThemeId 查找目标主题名
                val targetName = operation.targetThemeId?.let { targetId ->
                    loadedCatalog.themes.firstOrNull { it.id == targetId }?.name
                }
                // A null or blank targetVersion yields null here, so the stage never gets a bare
                // "资源 " label.
                val resource = operation.targetVersion?.takeIf { it.isNotBlank() }?.let { "资源 $it" }
                // The theme name is null when targetThemeId is null or no catalog theme has that
                // id. Example: name "A" and version "3" give "A · 资源 3"; the name alone gives "A";
                // with neither, joinToString returns "" and takeIf turns it into null, so the card
                // shows no stage text.
                val stage = listOfNotNull(targetName, resource).joinToString(" · ").takeIf { it.isNotBlank() }
                UpdateProgressCard(operation, "正在更新眼睛资源", stage)
            }
            // This branch only adds a warning text; the category row below is still built whatever
            // firmwareReady is.
            if (!firmwareReady) {
                Text("请先升级固件至 2.2.5 后再选择眼睛主题", color = Color(0xFFFF9500), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // With an empty category list the whole row is left out, including the all-categories
            // entry.
            if (categories.isNotEmpty()) {
                // 首项为标题，其后为各分类
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        // The leading all entry and each category item get the current categoryId
                        // and pageState and write the picked value back into categoryId, which is
                        // the shared selection both read on the next recomposition.
                        EyeThemeAllCategoryItem(categoryId.value, pageState.value) { categoryId.value = it }
                    }
                    // No key is given, so the row items are keyed by their position in categories.
                    items(categories) { category ->
                        EyeThemeCategoryItem(category, categoryId.value, pageState.value) { categoryId.value = it }
                    }
                }
            }
        }
    }
}

/** Grid item showing the catalog load error together with a retry button. */
internal class EyeThemeGridItem(
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val pageState: MutableState<ThemePageState>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val categoryId: MutableState<String?>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
) {
    /**
     * Calling an instance runs this composable, which draws the load-error panel with its retry
     * button inside the grid item.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
    ) {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A null statusMessage falls back to the generic failure text "加载失败".
                val warning = statusMessage.value
                Text(
                    text = warning ?: "加载失败",
                    color = materialThemeColorError,
                )
                // The action is rebuilt only when one of the eight listed keys changes; the other
                // state holders passed in are captured from the instance that first built it.
                val onClick: () -> Unit = remember(
                    scope,
                    viewModel,
                    catalogLoadGeneration,
                    id,
                    currentDevice,
                    pendingRequestId,
                    pendingRequestTargetKey,
                    pendingOperationId,
                ) {
                    // The action launches the retry in scope, so the click returns at once and the
                    // work is cancelled along with scope; the state holders are passed themselves,
                    // so the retry writes its results back into the page state.
                    EyeThemeRetryAction(
                        scope, viewModel, catalogLoadGeneration, id, currentDevice, pendingRequestId,
                        pendingRequestTargetKey, pendingOperationId, statusMessage, pageState, deviceFirmwareVersion,
                        selectedTheme, confirmApply, categoryId, catalog, legacyFallback,
                    )
                }
                // The button fills the width at 48dp, and each tap calls the same remembered
                // action.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) {
                    // The button text comes from EyeThemeRetryLabel.
                    EyeThemeRetryLabel()
                }
            }
        }
    }
}
