/*
 * Declares suspending minor mode calls (read, enable, disable), each scoped by a membership
 * request and returning the resulting MinorMode.
 */
package com.garnonex.baize.data

interface MinorModeGateway {
    suspend fun read(scope: MembershipRequestScope): MinorMode

    @Throws(ApiException::class)
    suspend fun enable(pin: String, confirmation: String, revision: Long, scope: MembershipRequestScope): MinorMode

    @Throws(ApiException::class)
    suspend fun disable(pin: String, revision: Long, scope: MembershipRequestScope): MinorMode
}
