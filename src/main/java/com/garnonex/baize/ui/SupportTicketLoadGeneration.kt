package com.garnonex.baize.ui

/**
 * Tracks the most recent load request so responses from superseded loads
 * can be ignored.
 */
internal class SupportTicketLoadGeneration {

    private var latestGeneration: Int = 0

    /**
     * Each call invalidates every generation handed out earlier; the first call returns 1.
     */
    fun next(): Int {
        latestGeneration += 1
        return latestGeneration
    }

    /**
     * A response is applied only if no newer load started after it.
     */
    fun isLatest(generation: Int): Boolean =
        generation == latestGeneration
}
