/*
 * Suspends until the session's configure result completes, rethrowing any exceptional completion.
 */
package com.garnonex.baize.data

internal suspend fun awaitConfigureResult(session: BlufiProvisioningSession) {
    session.configureResult!!.await()
}
