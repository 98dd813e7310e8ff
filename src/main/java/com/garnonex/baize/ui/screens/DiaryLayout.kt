/*
 * Fixed diary-screen dimensions: dp for padding, spacing and day corners, sp for text sizes.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DiaryLayout {
    val pageHorizontal = 18.dp
    val paperInset = 0.dp
    val headerHorizontal = 20.dp
    val headerTop = 59.dp
    val weekHorizontal = 16.dp
    val headerToWeek = 12.dp
    val dayHorizontalInset = 2.dp
    val floatingNavigationReserve = 72.dp
    val contentStart = 20.dp

    val month = 22.sp
    val companion = 14.sp
    val weekLabel = 11.sp
    val weekDay = 16.sp
    val title = 17.sp
    val body = 13.sp
    val button = 14.sp

    val dayCorner = 10.dp
}
