/*
 * Lists four payment handoff outcomes: returned, cancelled, unavailable or launched.
 */
package com.garnonex.baize.data

enum class PaymentHandoff {
    Returned,
    Cancelled,
    Unavailable,
    Launched,
}
