/*
 * Suspends until the pending binding ticket is completed, then returns it.
 */
package com.garnonex.baize.data

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBindingTicket(pending: CompletableDeferred<BaizeBindingTicket>): BaizeBindingTicket =
    pending.await()
