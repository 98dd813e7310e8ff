/*
 * Asks the provisioning session for a binding ticket and returns it, suspending until the session
 * call completes.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.BaizeBindingTicket
import com.garnonex.baize.data.BlufiProvisioningSession

internal suspend fun requestBindingTicket(session: BlufiProvisioningSession): BaizeBindingTicket {
    return session.requestBindingTicket()
}
