/*
 * Refresh result: main entry needs a finished, error-free load with verified identity and a
 * minor-mode result; requiring identity needs status unverified.
 */
package com.garnonex.baize.data

data class IdentityLoginState(
  val identity: IdentityStatus? = null,
  val minorMode: MinorMode? = null,
  val loading: Boolean = true,
  val error: String? = null,
) {
  val mayEnterMain: Boolean
    get() = !loading && error == null && identity?.verified == true && minorMode != null
  val requiresIdentity: Boolean
    get() = !loading && error == null && identity?.status == "unverified"
}
