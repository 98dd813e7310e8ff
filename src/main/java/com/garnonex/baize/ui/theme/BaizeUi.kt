/*
 * Holds fixed dp and sp sizes for screens to read, so spacing and the type scale are set in one
 * place.
 */
package com.garnonex.baize.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared spacing, corner and font size tokens.
object BaizeUi {
    val screenHorizontal = 20.dp
    val screenVertical = 16.dp
    val sectionGap = 20.dp
    val cardGap = 12.dp
    val contentGap = 8.dp
    /**
     * Cards and pills both use 22.dp corners, but as separate values either one can change alone.
     */
    val cardCorner = 22.dp
    val pillCorner = 22.dp
    val navCorner = 30.dp
    /**
     * Values in sp scale with the user's system font size, while the dp values above do not.
     */
    val pageTitle = 22.sp
    val homeTitle = 30.sp
    val sectionTitle = 17.sp
    val cardValue = 15.sp
    val rowTitle = 14.sp
    val supporting = 12.sp
    val navigationLabel = 12.sp
    val body = 13.sp
    val buttonLabel = 14.sp
    val authBrand = 30.sp
    val diaryMonth = 26.sp
    val diaryCompanion = 14.sp
    val diaryWeekLabel = 12.sp
    val diaryWeekDay = 15.sp
    val diaryCardTitle = 17.sp
    val detailTitle = 19.sp
}
