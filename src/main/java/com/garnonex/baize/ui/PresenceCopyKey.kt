/*
 * Enumerates presence states, each with a lowercase snake_case wire id, e.g. AudioTesting carries
 * "audio_testing", FatalError "fatal_error".
 */
package com.garnonex.baize.ui

enum class PresenceCopyKey(val wireId: String) {
    Offline("offline"),
    Idle("idle"),
    Listening("listening"),
    Speaking("speaking"),
    Connecting("connecting"),
    Starting("starting"),
    Activating("activating"),
    Upgrading("upgrading"),
    AudioTesting("audio_testing"),
    FatalError("fatal_error"),
    OnlineDefault("online_default"),
}
