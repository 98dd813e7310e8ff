/*
 * Lists the three ways an SSID or password can be rejected.
 */
package com.garnonex.baize.data

enum class BlufiCredentialError {
    EMPTY_SSID,
    SSID_TOO_LONG,
    PASSWORD_TOO_LONG
}
