/*
 * Turns a terminal profile's direct PTT key into hardware PTT phases, using an accessibility
 * service that filters key events system-wide. When the service connects, it asks to receive key
 * events. Each key event is checked against the current terminal profile. Matching keys are
 * swallowed while the display is not interactive. Otherwise they are handed to a
 * DirectHardwarePttKeyGate, which reports phase and source action to
 * PTTRuntimeServiceController.dispatchHardwareEvent. Interrupt and destroy both call cancel on the
 * gate with a reason string.
 */
package com.mellenor.realtimeptt

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class PTTGlobalKeyAccessibilityService : AccessibilityService() {
    private val powerManager: PowerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }
    /**
     * The gate is built lazily on first use and posts work through a main-looper Handler.
     */
    private val directPttKeyGate by lazy {
        DirectHardwarePttKeyGate(
            "PTTGlobalKeyService",
            Handler(Looper.getMainLooper()),
        ) { phase, sourceAction ->
            PTTRuntimeServiceController.dispatchHardwareEvent(this, phase, sourceAction)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        val info = serviceInfo
        // Key events reach onKeyEvent only after this flag is set, and only once the changed info
        // is assigned back to serviceInfo.
        info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        serviceInfo = info
        Log.i("PTTGlobalKeyService", "Global PTT key filter connected profile=${terminalProfile().id}")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() {
        directPttKeyGate.cancel("accessibility_interrupted")
    }

    override fun onDestroy() {
        directPttKeyGate.cancel("accessibility_destroyed")
        super.onDestroy()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val profile = terminalProfile()
        // Returning false lets every non-PTT key pass through to other apps unchanged.
        if (!profile.keys.isDirectPttKey(event.keyCode, event.scanCode)) return false
        if (!powerManager.isInteractive) {
            Log.i("PTTGlobalKeyService", "Ignoring direct PTT key while display is not interactive profile=${profile.id}")
            // Returning true consumes the key, so it is neither passed on nor dispatched while the
            // screen is off.
            return true
        }
        return directPttKeyGate.handleKeyEvent(profile, event, "accessibility_direct_key:${profile.id}")
    }

    private fun terminalProfile(): TerminalProductProfile {
        // The app graph's profile is preferred; the resolver is used if the application is not a
        // PTTApplication or the graph yields null.
        val fromGraph = (application as? PTTApplication)
            ?.appGraph
            ?.terminalProductProfile
        return fromGraph ?: TerminalProductProfileResolver.resolve()
    }
}
