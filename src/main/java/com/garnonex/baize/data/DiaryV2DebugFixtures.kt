/*
 * Maps a raw fixture name to a debug fixture; resolve returns null for every input.
 */
package com.garnonex.baize.data

internal object DiaryV2DebugFixtures {
    fun resolve(rawName: String?): DiaryDebugFixture? = null
}
