/*
 * Loads, saves and clears a checkout attempt, each scoped by account key.
 */
package com.garnonex.baize.data

interface CheckoutPersistence {
    fun load(accountKey: String): CheckoutAttempt?
    fun save(accountKey: String, attempt: CheckoutAttempt)
    fun clear(accountKey: String)
}
