package com.garnonex.baize.data

private suspend fun awaitConfigureResult(session: BlufiProvisioningSession) {
    // Throws if no configure step is pending.
    session.configureResult!!.await()
}
