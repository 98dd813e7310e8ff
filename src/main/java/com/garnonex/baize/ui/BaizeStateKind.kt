/*
 * Names the four display states a screen can take: loading, empty, error or success.
 */
package com.garnonex.baize.ui

enum class BaizeStateKind {
    Loading,
    Empty,
    Error,
    Success
}
