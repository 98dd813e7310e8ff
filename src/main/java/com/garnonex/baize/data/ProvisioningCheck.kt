/*
 * The prerequisite checks that firstUnreadyCheck can report as not ready.
 */
package com.garnonex.baize.data

enum class ProvisioningCheck { WIFI, PERMISSION, BLUETOOTH, LOCATION }
