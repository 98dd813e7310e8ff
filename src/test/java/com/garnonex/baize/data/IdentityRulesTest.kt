/*
 * Checks the identity and minor-mode rules. gate runs IdentityLoginController.refresh over a
 * gateway that returns fixed answers and reports whether the result may enter the main screen. The
 * parse tests build server JSON and expect an IOException whenever fields contradict each other.
 * The last test checks the local checks on name, ID number and PIN that run before any request.
 */
package com.garnonex.baize.data

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityRulesTest {
    /**
     * A verified adult with a verification time; adult.copy is reused below to make a minor.
     */
    private val adult = IdentityStatus("verified", "adult", "2026-01-02T03:04:05+08:00", true)
    /**
     * Minor mode on, purchases blocked, and enforced by identity rather than turned on by hand.
     */
    private val minorEnforced = MinorMode(enabled = true, purchasesBlocked = true, revision = 3, manualEnabled = false, identityEnforced = true)

    /**
     * The controller gets the fixed gateway, user id "u1", a fixed scope and a no-op last
     * callback; refresh must finish before state is read.
     */
    private fun gate(identity: IdentityStatus, minorMode: MinorMode): IdentityLoginState = runBlocking {
        val controller = IdentityLoginController(
            object : IdentityLoginGateway {
                override suspend fun identity(scope: MembershipRequestScope) = identity
                override suspend fun minorMode(scope: MembershipRequestScope) = minorMode
            },
            { "u1" },
            { MembershipRequestScope("https://api.example", "t") },
            {},
        )
        controller.refresh()
        controller.state.value
    }

    @Test
    fun theLoginGateNeedsAVerifiedIdentityAndForMinorsAnEnforcedMinorMode() {
        // An adult with minor mode off may enter.
        assertTrue(gate(adult, MinorMode(enabled = false, purchasesBlocked = false, revision = 1)).mayEnterMain)
        // An unverified identity is stopped and asked to verify, even with minor mode enforced.
        val unverified = gate(IdentityStatus("unverified", null, null, true), minorEnforced)
        assertFalse(unverified.mayEnterMain)
        assertTrue(unverified.requiresIdentity)
        val minor = adult.copy(ageBand = "14_17")
        // A 14 to 17 year old may enter only while minor mode is enforced by identity.
        assertTrue(gate(minor, minorEnforced).mayEnterMain)
        // The same flags without identityEnforced set to true keep the minor out.
        assertFalse(gate(minor, MinorMode(enabled = true, purchasesBlocked = true, revision = 3)).mayEnterMain)
    }

    @Test
    fun identityStatusMustBeSelfConsistent() {
        // A null ageBand or verifiedAt gives a null from let, which the string template writes as
        // the JSON literal null.
        fun status(status: String, ageBand: String?, verifiedAt: String?) = JsonParser.parseString(
            """{"identity":{"status":"$status","age_band":${ageBand?.let { "\"$it\"" }},"verified_at":${verifiedAt?.let { "\"$it\"" }},
            "correction_status":"none","correction_requested_at":null,"available":true,
            "provider":"aliyun_id2meta","consent_version":"$IDENTITY_CONSENT_VERSION"}}""",
        )
        assertEquals(adult, parseIdentityStatus(status("verified", "adult", adult.verifiedAt)))
        // Verified without an age band is rejected, and so is unverified with one.
        assertThrows(IOException::class.java) { parseIdentityStatus(status("verified", null, adult.verifiedAt)) }
        assertThrows(IOException::class.java) { parseIdentityStatus(status("unverified", "adult", null)) }
    }

    @Test
    fun minorModeFlagsMustAgreeAndTheRevisionMustBeAPlainInteger() {
        fun mode(enabled: Boolean, blocked: Boolean, revision: String) = JsonParser.parseString(
            """{"minor_mode":{"enabled":$enabled,"purchases_blocked":$blocked,"revision":$revision,
            "manual_enabled":$enabled,"identity_enforced":false,"pin_configured":$enabled}}""",
        )
        // Revision "7" parses to 7L.
        assertEquals(7L, parseMinorMode(mode(enabled = true, blocked = true, revision = "7")).revision)
        // Enabled with purchases not blocked is rejected, and so is a revision written as 1.0.
        assertThrows(IOException::class.java) { parseMinorMode(mode(enabled = true, blocked = false, revision = "7")) }
        assertThrows(IOException::class.java) { parseMinorMode(mode(enabled = false, blocked = false, revision = "1.0")) }
    }

    @Test
    fun inputsAreCheckedBeforeAnyRequest() {
        assertTrue(validIdentityInput("张三", "11010519491231002X"))
        // A name containing a Latin letter and a digit is refused, and an ID number two characters
        // short is refused.
        assertFalse(validIdentityInput("A1", "11010519491231002X"))
        assertFalse(validIdentityInput("张三", "1101051949123100"))
        // A PIN must be four ASCII digits: three digits fail, and so do full-width digits.
        assertTrue(validMinorModePin("0427"))
        assertFalse(validMinorModePin("123"))
        assertFalse(validMinorModePin("１２３４"))
    }
}
