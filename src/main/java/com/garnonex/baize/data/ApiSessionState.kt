package com.garnonex.baize.data

/** Session-scoped API credentials. */
interface ApiSessionState {
    /**
     * Both values are mutable for the session and read per request.
     */
    var baseUrl: String
    var token: String
}
