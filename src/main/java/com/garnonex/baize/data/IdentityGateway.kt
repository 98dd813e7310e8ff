/*
 * Declares identity operations, each tied to a membership request scope; only verify declares
 * ApiException.
 */
package com.garnonex.baize.data

interface IdentityGateway {
    suspend fun read(scope: MembershipRequestScope): IdentityStatus
    @Throws(ApiException::class)
    suspend fun verify(
        name: String,
        id: String,
        consent: Boolean,
        purpose: String,
        scope: MembershipRequestScope
    ): IdentityStatus
    suspend fun refreshMinorMode(scope: MembershipRequestScope)
}
