package com.garnonex.baize.data

/** Polling interval and attempt limit for eye-asset update checks. */
object EyeAssetsPollingPolicy {
    /**
     * Together with MAX_ATTEMPTS this caps polling at about 180 seconds (1,000 ms × 180).
     */
    const val INTERVAL_MS = 1_000L
    const val MAX_ATTEMPTS = 180
}
