// Stand-in for Filament's UiHelper (see ../Filament.kt): only the members the app names.
package com.google.android.filament.android

class UiHelper(val policy: ContextErrorPolicy) {
    enum class ContextErrorPolicy { CHECK, DONT_CHECK }

    var isOpaque: Boolean = true
}
