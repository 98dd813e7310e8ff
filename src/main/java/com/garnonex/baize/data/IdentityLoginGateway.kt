/*
 * Suspending fetches of identity and minor-mode status for a request scope.
 */
package com.garnonex.baize.data

interface IdentityLoginGateway {
  suspend fun identity(scope: MembershipRequestScope): IdentityStatus
  suspend fun minorMode(scope: MembershipRequestScope): MinorMode
}
