/*
 * Lists the four modes an authentication screen can switch between.
 */
package com.garnonex.baize.ui.screens

internal enum class AuthMode { Home, Login, Register, Reset }
