package com.garnonex.baize.data

private suspend fun awaitSecurityResult(session: BlufiProvisioningSession) {
    // Throws a null-pointer exception if the session has no pending security result yet.
    session.securityResult!!.await()
}
