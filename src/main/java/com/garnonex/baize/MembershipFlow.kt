/*
 * Exposes the current user's membership as a flow derived from each AppState emission.
 */
package com.garnonex.baize

import com.garnonex.baize.data.Membership

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将应用状态流映射为当前用户的会员信息流。 */
internal class MembershipFlow(
    private val source: Flow<AppState>,
) : Flow<Membership?> {
    /**
     * Every collect collects the source again. A null user emits null, and repeated equal values
     * are re-emitted.
     */
    override suspend fun collect(collector: FlowCollector<Membership?>) =
        source.collect(MembershipMappingCollector(collector))
}
