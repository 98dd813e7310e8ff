/*
 * Forwards each emitted AppState downstream as its user's membership, or as null when there is no
 * user.
 */
package com.garnonex.baize

import com.garnonex.baize.data.Membership

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipMappingCollector(
    private val collector: FlowCollector<Membership?>,
) : FlowCollector<AppState> {
    override suspend fun emit(value: AppState) = collector.emit(value.user?.membership)
}
