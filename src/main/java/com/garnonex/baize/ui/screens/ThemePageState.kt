/*
 * Lists nine theme page states; no order or transitions are encoded here.
 */
package com.garnonex.baize.ui.screens

internal enum class ThemePageState {
    LOADING, NORMAL, EMPTY, ERROR, SELECTED, INSTALLING, SUCCESS, FAILED, UNCONFIRMED
}
