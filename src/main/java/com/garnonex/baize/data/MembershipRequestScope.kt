package com.garnonex.baize.data

/** Base URL and token used together for one membership request. */
data class MembershipRequestScope(val baseUrl: String, val token: String?)
