/*
 * The three companion looks. Only Baize and Zijiu have drawable artwork.
 */
package com.garnonex.baize.ui

internal enum class CompanionVisual {
    Baize,
    Zijiu,
    Generic
}
