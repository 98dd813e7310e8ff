/*
 * An IOException carrying a checkout failure message, so IOException handlers catch it.
 */
package com.garnonex.baize.data

import java.io.IOException

class CheckoutProblem(override val message: String) : IOException(message)
