/*
 * Suspends until the session's identity result completes, then returns that provisioning identity.
 */
package com.garnonex.baize.data

internal suspend fun awaitIdentityResult(session: BlufiProvisioningSession): BaizeProvisioningIdentity =
    session.identityResult!!.await()
