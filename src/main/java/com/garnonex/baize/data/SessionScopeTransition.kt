/*
 * Moves the session to another server base URL after the caller's sign-out runs.
 */
package com.garnonex.baize.data

fun ApiSessionState.replaceServerAfterLogout(nextBaseUrl: String, signOut: () -> Unit) {
    // Runs while the old baseUrl is still set.
    signOut()
    baseUrl = nextBaseUrl
}
