/*
 * Builds the app graph once, lazily and thread-safely, and sets up terminal compatibility at
 * start.
 */
package com.mellenor.realtimeptt

import android.app.Application

class PTTApplication : Application() {
    val appGraph: AndroidAppGraph by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AndroidAppGraph(this)
    }

    override fun onCreate() {
        super.onCreate()
        TerminalCompatibilityRegistry.initialize(this)
    }
}
