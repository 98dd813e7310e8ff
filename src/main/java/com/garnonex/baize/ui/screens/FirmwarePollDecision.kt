/*
 * Five named outcomes for one firmware poll step, held as constants with no logic.
 */
package com.garnonex.baize.ui.screens

enum class FirmwarePollDecision {
    CONTINUE,
    CONFIRMED,
    FAILED,
    NO_UPDATE,
    UNCONFIRMED,
}
