package com.garnonex.baize

import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipResponse

/** Membership request made with the captured membership scope. */
private class MembershipCall(private val model: BaizeViewModel) {
    /**
     * Each call sends whatever scope it is given; the scope is never captured here.
     */
    suspend operator fun invoke(scope: MembershipRequestScope): MembershipResponse = model.api.membership(scope)
}
