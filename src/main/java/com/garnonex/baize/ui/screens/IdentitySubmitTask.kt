/*
 * Takes the name, ID, consent and correction flag as they are when it is built. Running execute in
 * a coroutine passes them to controller.verify in that order, so later form edits do not change
 * the request.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.IdentityController

internal class IdentitySubmitTask(
    private val controller: IdentityController,
    private val submittedName: String,
    private val submittedId: String,
    private val submittedConsent: Boolean,
    private val purposeIsCorrection: Boolean,
) {
    suspend fun execute() {
        controller.verify(
            submittedName,
            submittedId,
            submittedConsent,
            purposeIsCorrection,
        )
    }
}
