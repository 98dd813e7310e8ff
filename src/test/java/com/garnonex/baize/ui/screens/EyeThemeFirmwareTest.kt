/*
 * Checks isEyeThemeFirmwareReady: 2.2.5 and later are ready, with parts compared as numbers so
 * 2.10 passes, while 2.2.4, a 2.2.5 pre-release and null are not.
 */
package com.garnonex.baize.ui.screens

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EyeThemeFirmwareTest {
    @Test
    fun firmwareBelowTheMinimumOrAPreReleaseOfItIsNotReady() {
        assertFalse(isEyeThemeFirmwareReady("2.2.4"))
        assertFalse(isEyeThemeFirmwareReady("2.2.5-beta.1"))
        assertTrue(isEyeThemeFirmwareReady("2.2.5"))
        assertTrue(isEyeThemeFirmwareReady("2.10"))
        assertFalse(isEyeThemeFirmwareReady(null))
    }
}
