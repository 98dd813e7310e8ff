/*
 * Two values, Sms and Password, that tell the login options apart.
 */
package com.garnonex.baize.ui.screens

internal enum class LoginMethod {
    Sms,
    Password,
}
