/*
 * Returns a bound reference to api's captureMembershipScope for calling later.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope

internal fun snapshotMembershipScope(api: BaizeApi): () -> MembershipRequestScope {
    return api::captureMembershipScope
}
