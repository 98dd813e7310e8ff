/*
 * Lists the states a diary calendar day can have, each with a fixed label text.
 */
package com.garnonex.baize.ui.screens

internal enum class DiaryCalendarAvailability(val description: String) {
    Recorded("已有日记"),
    Empty("暂无日记"),
    Unknown("日记状态待同步"),
    Future("未来日期不可选择")
}
