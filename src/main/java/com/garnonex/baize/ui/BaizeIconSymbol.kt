/*
 * Enumerates the 29 icon symbols the UI module can name, covering navigation, device state,
 * actions, tasks and support entries.
 */
package com.garnonex.baize.ui

internal enum class BaizeIconSymbol {
    Home,
    Diary,
    Profile,
    Device,
    Settings,
    Wifi,
    Ota,
    Developer,
    Privacy,
    Refresh,
    Add,
    Menu,
    Close,
    ChevronDown,
    ChevronRight,
    Back,
    Link,
    Battery,
    Heart,
    Sparkle,
    Switch,
    Check,
    Selected,
    Phone,
    Lock,
    NewUserTask,
    Dialogue,
    Memory,
    Support
}
