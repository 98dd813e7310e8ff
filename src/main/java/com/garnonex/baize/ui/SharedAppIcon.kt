/*
 * Lists shared app icons as bare constants; unlike SemanticIconId, no wire string is attached, so
 * each constant is its own identity.
 */
package com.garnonex.baize.ui

enum class SharedAppIcon {
    Home,
    Diary,
    Profile,
    Dialogue,
    Memory,
    Device,
    Membership,
    Spirit,
    Settings,
    Support,
    Privacy,
    About,
    ChevronRight,
    ChevronDown,
    CheckIn,
    Fortune,
    Check,
    Plus,
    Back,
    Orders,
    Logout,
    Close,
    TaskGuide,
    More,
    HomeSelected,
    MoodCloud,
    Share2,
}
