/*
 * On process start, installs crash reporting first, then prepares avatar startup.
 */
package com.garnonex.baize

import android.app.Application

import com.garnonex.baize.ui.BaizeAvatarStartup

class BaizeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        BaizeAvatarStartup.prepare(this)
    }
}
