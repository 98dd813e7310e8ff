/*
 * Suspends until the session's security result completes, rethrowing any exceptional completion.
 */
package com.garnonex.baize.data

internal suspend fun awaitSecurityResult(session: BlufiProvisioningSession) {
    session.securityResult!!.await()
}
