/*
 * Checks the pure rules of device provisioning: the order in which prerequisites are reported,
 * parsing of the device's identity and bind-ticket replies from raw UTF-8 bytes, and which
 * automatic binding step follows from a binding status. No device or network is involved.
 */
package com.garnonex.baize.data

import java.nio.charset.StandardCharsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningRulesTest {
    @Test
    fun theFirstUnreadyCheckFollowsWifiPermissionBluetoothLocation() {
        // Every prerequisite enabled; each case below turns off one or two of them.
        val ready = ProvisioningPrerequisites(
            bluetooth = ProvisioningAvailability.ENABLED,
            permission = ProvisioningAvailability.ENABLED,
            wifi = ProvisioningAvailability.ENABLED,
            location = ProvisioningAvailability.ENABLED,
        )
        assertNull(ready.firstUnreadyCheck(false))
        val off = ProvisioningAvailability.DISABLED
        // With Wi-Fi and Bluetooth both off, Wi-Fi is reported first.
        assertEquals(ProvisioningCheck.WIFI, ready.copy(wifi = off, bluetooth = off).firstUnreadyCheck(false))
        // A missing permission is reported before Bluetooth being off.
        assertEquals(ProvisioningCheck.PERMISSION, ready.copy(permission = ProvisioningAvailability.PERMISSION_REQUIRED, bluetooth = off).firstUnreadyCheck(false))
        // Bluetooth is reported before location.
        assertEquals(ProvisioningCheck.BLUETOOTH, ready.copy(bluetooth = off, location = off).firstUnreadyCheck(false))
        assertEquals(ProvisioningCheck.LOCATION, ready.copy(location = off).firstUnreadyCheck(false))
        // A null location is not reported as unready.
        assertNull(ready.copy(location = null).firstUnreadyCheck(false))
        val unknownWifi = ready.copy(wifi = ProvisioningAvailability.UNKNOWN)
        // Unknown Wi-Fi counts as unready when the argument is false and is let through when it is
        // true.
        assertEquals(ProvisioningCheck.WIFI, unknownWifi.firstUnreadyCheck(false))
        assertNull(unknownWifi.firstUnreadyCheck(true))
        assertEquals(true, unknownWifi.canProceed(true))
    }

    private fun bytes(json: String) = json.toByteArray(StandardCharsets.UTF_8)

    @Test
    fun theDeviceIdentityReplyNeedsItsTypeVersionAndIds() {
        // The reply ends in a NUL byte that parsing must tolerate; the empty device_id gives way
        // to source_device_id "AA:BB", the client id is trimmed, and wifiConnected comes out
        // false.
        val identity = parseBaizeIdentity(bytes("""{"type":"baize.identity","version":1,"device_id":"","source_device_id":"AA:BB","client_id":" c1 ","auto_bind":true}""" + "\u0000"))
        assertEquals(BaizeProvisioningIdentity("AA:BB", "c1", autoBind = true, wifiConnected = false), identity)
        // Version 2 and a missing client_id both give null instead of throwing.
        assertNull(parseBaizeIdentity(bytes("""{"type":"baize.identity","version":2,"device_id":"d","client_id":"c"}""")))
        assertNull(parseBaizeIdentity(bytes("""{"type":"baize.identity","version":1,"device_id":"d"}""")))
    }

    @Test
    fun aBindTicketMustMatchTheIdentityAndCarrySixDigitsWhenReady() {
        val identity = BaizeProvisioningIdentity("d1", "c1", autoBind = true)
        // Every ticket built here carries the identity's own device and client ids.
        fun ticket(rest: String) = parseBaizeBindingTicket(bytes("""{"type":"baize.bind-ticket","version":1,"device_id":"d1","client_id":"c1",$rest}"""), identity)
        // A ready ticket keeps its six-digit code as a string, leading zero included.
        assertEquals("042731", ticket(""""status":"ready","code":"042731"""").code)
        assertNull(ticket(""""status":"waiting"""").code)
        // A numeric code, a code on a waiting ticket, or a different device id all throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ticket(""""status":"ready","code":42731""") }
        assertThrows(IllegalArgumentException::class.java) { ticket(""""status":"waiting","code":"042731"""") }
        assertThrows(IllegalArgumentException::class.java) {
            parseBaizeBindingTicket(bytes("""{"type":"baize.bind-ticket","version":1,"device_id":"d2","client_id":"c1","status":"waiting"}"""), identity)
        }
    }

    @Test
    fun automaticBindingAsksForATicketOnceThenWaitsAndRejectsAnotherAccountsDevice() {
        assertEquals(AutomaticBindingAction.REQUEST_TICKET, automaticBindingAction(ProvisioningBindingStatus.UNBOUND, submitted = false))
        // Once a ticket has been submitted, an unbound device is waited on instead of asked again.
        assertEquals(AutomaticBindingAction.WAIT, automaticBindingAction(ProvisioningBindingStatus.UNBOUND, submitted = true))
        assertEquals(AutomaticBindingAction.FINISH, automaticBindingAction(ProvisioningBindingStatus.BOUND_CURRENT, submitted = true))
        // The mixed-case, space-padded wire value still maps to a status that is rejected.
        assertEquals(AutomaticBindingAction.REJECT, automaticBindingAction(ProvisioningBindingStatus.fromWire("Bound_Other "), submitted = false))
    }
}
