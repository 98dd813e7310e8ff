/*
 * Wraps the API's spirit power check-in as a suspend function, so a caller passes the scope it
 * captured and gets the action response back.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SpiritPowerActionResponse

internal class CheckInSpiritPowerCall(private val api: BaizeApi) :
    suspend (MembershipRequestScope) -> SpiritPowerActionResponse {
    override suspend fun invoke(scope: MembershipRequestScope): SpiritPowerActionResponse =
        api.checkInSpiritPower(scope)
}
