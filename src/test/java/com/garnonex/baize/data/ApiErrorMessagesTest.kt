/*
 * Checks that error text and codes from the server are dropped when unusable: 5xx answers and
 * messages carrying markup give the generic message, and a repeated or badly shaped code gives
 * null.
 */
package com.garnonex.baize.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiErrorMessagesTest {
    @Test
    fun serverErrorsAndUnsafeTextFallBackToTheGenericMessage() {
        // A 502 gives the generic message even when the body holds an error text.
        assertEquals(SERVICE_UNAVAILABLE_MESSAGE, safeHttpErrorMessage(502, """{"error":"upstream"}"""))
        assertEquals(SERVICE_UNAVAILABLE_MESSAGE, safeHttpErrorMessage(400, """{"error":"<html>nginx</html>"}"""))
        // A key given twice counts as unusable, so no code is returned.
        assertNull(safeHttpErrorCode(400, """{"code":"a","code":"b"}"""))
        assertNull(safeHttpErrorCode(400, """{"code":"Bad-Code"}"""))
    }
}
