/*
 * Throws CheckoutProblem when a condition fails, building the message only in that case.
 */
package com.garnonex.baize.data

@Throws(CheckoutProblem::class)
private fun checkoutCheck(condition: Boolean, message: () -> String) {
    if (!condition) throw CheckoutProblem(message())
}
