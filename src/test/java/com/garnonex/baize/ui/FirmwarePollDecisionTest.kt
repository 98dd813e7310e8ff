/*
 * Pins down firmwarePollDecision, which takes an OTA operation, the device's reported version, the
 * target version and the expected operation id. Success becomes CONFIRMED only when the reported
 * version equals the target. A timeout failure while the target is reported stays UNCONFIRMED. An
 * operation with a different id is never followed.
 */
package com.garnonex.baize.ui

import com.garnonex.baize.data.AssetsOtaOperation
import com.garnonex.baize.ui.screens.FirmwarePollDecision
import com.garnonex.baize.ui.screens.firmwarePollDecision
import org.junit.Assert.assertEquals
import org.junit.Test

class FirmwarePollDecisionTest {
    /**
     * Every case uses an operation with id ota_1 and target 2.3.0; only the status and error
     * reason change.
     */
    private fun operation(status: String, error: String? = null) =
        AssetsOtaOperation("ota_1", status, targetVersion = "2.3.0", errorReason = error, scope = "firmware")

    @Test
    fun successCountsOnlyOnceTheDeviceReportsTheTarget() {
        assertEquals(FirmwarePollDecision.UNCONFIRMED, firmwarePollDecision(operation("succeeded"), "2.2.4", "2.3.0", "ota_1"))
        assertEquals(FirmwarePollDecision.CONFIRMED, firmwarePollDecision(operation("succeeded"), "2.3.0", "2.3.0", "ota_1"))
    }

    @Test
    fun aTimeoutWithTheTargetReportedIsNotAFailure() {
        assertEquals(FirmwarePollDecision.FAILED, firmwarePollDecision(operation("failed", "设备已离线"), "2.2.4", "2.3.0", "ota_1"))
        assertEquals(FirmwarePollDecision.UNCONFIRMED, firmwarePollDecision(operation("failed", "timeout"), "2.3.0", "2.3.0", "ota_1"))
    }

    @Test
    fun anotherOperationIsNeverTakenForThisOne() {
        assertEquals(FirmwarePollDecision.UNCONFIRMED, firmwarePollDecision(operation("downloading"), "2.2.4", "2.3.0", "ota_2"))
        assertEquals(FirmwarePollDecision.CONTINUE, firmwarePollDecision(operation("downloading"), "2.2.4", "2.3.0", "ota_1"))
    }
}
