package com.garnonex.baize.data

/**
 * The code may be null.
 */
internal class BaizeBindingTicket(val code: String?)
