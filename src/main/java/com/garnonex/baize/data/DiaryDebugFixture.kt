package com.garnonex.baize.data

/** Debug-only visual diary state. */
data class DiaryDebugFixture(
    val name: String,
    val selectedDate: String,
    val device: BaizeDevice,
    val page: DiaryPage,
    val detail: DiaryDetail? = null
)
