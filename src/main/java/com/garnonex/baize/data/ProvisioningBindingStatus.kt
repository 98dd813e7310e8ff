/*
 * Binding states parsed from wire strings.
 */
package com.garnonex.baize.data

enum class ProvisioningBindingStatus {
    BOUND_CURRENT,
    UNBOUND,
    BOUND_OTHER,
    REGISTERING,
    UNKNOWN,
    ;

    companion object {
        /**
         * Input is trimmed and lowercased, so " Bound_Current " gives BOUND_CURRENT; null or
         * unrecognized text falls back to UNKNOWN.
         */
        fun fromWire(value: String?): ProvisioningBindingStatus =
            when (value?.trim()?.lowercase()) {
                "bound_current" -> BOUND_CURRENT
                "unbound" -> UNBOUND
                "bound_other" -> BOUND_OTHER
                "registering" -> REGISTERING
                else -> UNKNOWN
            }
    }
}
