/*
 * Holds a binding ticket's code, which may be null.
 */
package com.garnonex.baize.data

class BaizeBindingTicket(val code: String?)
