/*
 * Possible next steps for automatic binding: wait, request ticket, finish, reject.
 */
package com.garnonex.baize.data

enum class AutomaticBindingAction { WAIT, REQUEST_TICKET, FINISH, REJECT }
