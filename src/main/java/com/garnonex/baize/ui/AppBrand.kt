/*
 * Holds the brand name and the fallback pet name used elsewhere.
 */
package com.garnonex.baize.ui

object AppBrand {
    const val displayName = "山海幼灵"
    const val genericPetName = "幼灵"
}
