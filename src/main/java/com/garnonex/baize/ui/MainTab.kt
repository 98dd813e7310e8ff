/*
 * Lists the three main tabs, each pairing a display label with its icon.
 */
package com.garnonex.baize.ui

enum class MainTab(
    val label: String,
    val icon: SharedAppIcon
) {
    Home("首页", SharedAppIcon.Home),
    Diary("日记", SharedAppIcon.Diary),
    Profile("我的", SharedAppIcon.Profile)
}
