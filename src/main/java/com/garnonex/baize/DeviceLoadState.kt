/*
 * Names the four states that a device load can be in.
 */
package com.garnonex.baize

enum class DeviceLoadState { Loading, Ready, Empty, Error }
