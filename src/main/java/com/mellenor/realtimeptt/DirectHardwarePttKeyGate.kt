/*
 * Filters key events down to the profile's direct PTT key and turns them into DOWN and UP phases
 * passed to dispatch. With a positive long-press threshold, a key-down only schedules activation
 * on handler. Releasing before it fires sends nothing, while holding past it sends DOWN and arms
 * an optional release watchdog. A later key-up, the watchdog or cancel sends a single UP and
 * resets the fields. Those fields are plain vars read and written both by callers and by runnables
 * posted to handler.
 */
package com.mellenor.realtimeptt

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

class DirectHardwarePttKeyGate(
    private val tag: String,
    private val handler: Handler,
    private val dispatch: (PTTHardwarePhase, String) -> Unit
) {
    /**
     * True from the moment the delayed activation sends DOWN until an UP is sent; it blocks a
     * second activation.
     */
    private var active = false
    /**
     * elapsedRealtime of the accepted key-down, used only to log how long the key was held; 0 when
     * idle.
     */
    private var keyDownAtMs = 0L
    /**
     * Non-null between an accepted key-down and the threshold, meaning a DOWN is scheduled but not
     * yet sent.
     */
    private var pendingActivation: Runnable? = null
    private var releaseWatchdog: Runnable? = null
    private var activeSourceAction = ""

    fun handleKeyEvent(profile: TerminalProductProfile, event: KeyEvent, sourceAction: String): Boolean {
        // Other keys return false so the caller can still handle them; matched keys are consumed
        // whatever their action.
        if (!profile.keys.isDirectPttKey(event.keyCode, event.scanCode)) return false
        val thresholdMs = profile.keys.directPttLongPressActivationMs
        // Without a long-press threshold, key presses are forwarded as-is
        if (thresholdMs <= 0L) {
            return dispatchImmediately(profile, event, sourceAction)
        }
        // Any other action is consumed without effect.
        when (event.action) {
            KeyEvent.ACTION_DOWN -> handleDown(profile, event, sourceAction, thresholdMs)
            KeyEvent.ACTION_UP -> handleUp(profile, sourceAction, thresholdMs)
        }
        return true
    }

    /**
     * Both runnables are removed first so neither can fire afterwards; an UP tagged ":cancel:" is
     * sent only if DOWN was already sent, and calling this while idle just clears the fields.
     */
    fun cancel(reason: String) {
        pendingActivation?.let(handler::removeCallbacks)
        pendingActivation = null
        releaseWatchdog?.let(handler::removeCallbacks)
        releaseWatchdog = null
        if (active) {
            Log.w(tag, "Canceling active direct hardware PTT reason=$reason source=$activeSourceAction")
            dispatch(PTTHardwarePhase.UP, "$activeSourceAction:cancel:$reason")
        }
        active = false
        activeSourceAction = ""
        keyDownAtMs = 0L
    }

    private fun dispatchImmediately(profile: TerminalProductProfile, event: KeyEvent, sourceAction: String): Boolean {
        val phase = when (event.action) {
            KeyEvent.ACTION_DOWN -> PTTHardwarePhase.DOWN
            KeyEvent.ACTION_UP -> PTTHardwarePhase.UP
            else -> return true
        }
        // Auto-repeat downs from a held key are dropped, so each press dispatches DOWN once.
        if (phase == PTTHardwarePhase.DOWN && event.repeatCount > 0) return true
        Log.i(tag, "Dispatching direct hardware PTT profile=${profile.id} phase=$phase keyCode=${event.keyCode} scanCode=${event.scanCode}")
        dispatch(phase, sourceAction)
        return true
    }

    private fun handleDown(profile: TerminalProductProfile, event: KeyEvent, sourceAction: String, thresholdMs: Long) {
        if (event.repeatCount > 0) return
        // A fresh down while one press is pending or active is ignored rather than restarting the
        // timer.
        if (pendingActivation != null || active) {
            Log.i(tag, "Ignoring direct hardware PTT down while already pending/active profile=${profile.id}")
            return
        }
        keyDownAtMs = SystemClock.elapsedRealtime()
        activeSourceAction = sourceAction
        // PTT only activates once the key has been held for the threshold
        val runnable = Runnable {
            pendingActivation = null
            active = true
            // With a 600 ms threshold this logs about 600 or a little more, since the runnable
            // never runs before its delay.
            val heldMs = SystemClock.elapsedRealtime() - keyDownAtMs
            Log.i(tag, "Activating long-press direct hardware PTT profile=${profile.id} heldMs=$heldMs thresholdMs=$thresholdMs source=$sourceAction")
            dispatch(PTTHardwarePhase.DOWN, sourceAction)
            scheduleReleaseWatchdog(profile, sourceAction)
        }
        pendingActivation = runnable
        handler.postDelayed(runnable, thresholdMs)
        Log.i(tag, "Scheduled long-press direct hardware PTT profile=${profile.id} thresholdMs=$thresholdMs keyCode=${event.keyCode} scanCode=${event.scanCode}")
    }

    private fun handleUp(profile: TerminalProductProfile, sourceAction: String, thresholdMs: Long) {
        val pending = pendingActivation
        // A release before the threshold sent no DOWN, so no UP follows; for example, a 300 ms tap
        // with a 600 ms threshold dispatches nothing.
        if (pending != null) {
            handler.removeCallbacks(pending)
            pendingActivation = null
            val heldMs = SystemClock.elapsedRealtime() - keyDownAtMs
            Log.i(tag, "Canceled short direct hardware PTT profile=${profile.id} heldMs=$heldMs thresholdMs=$thresholdMs source=$sourceAction")
            clearInactive()
            return
        }
        // Reached when the watchdog or cancel already released the press, or its down was never
        // accepted.
        if (!active) {
            Log.i(tag, "Ignored direct hardware PTT up without active long press profile=${profile.id} source=$sourceAction")
            clearInactive()
            return
        }
        // The watchdog is removed before dispatching so this press cannot get a second UP.
        releaseWatchdog?.let(handler::removeCallbacks)
        releaseWatchdog = null
        active = false
        Log.i(tag, "Releasing long-press direct hardware PTT profile=${profile.id} source=$sourceAction")
        dispatch(PTTHardwarePhase.UP, sourceAction)
        clearInactive()
    }

    // Releases PTT automatically if no key-up arrives within the configured timeout
    private fun scheduleReleaseWatchdog(profile: TerminalProductProfile, sourceAction: String) {
        val timeoutMs = profile.keys.directPttReleaseWatchdogMs
        // A zero or negative timeout disables the watchdog, leaving release to key-up or cancel.
        if (timeoutMs <= 0L) return
        val runnable = Runnable {
            releaseWatchdog = null
            if (!active) return@Runnable
            active = false
            Log.w(tag, "Auto-releasing direct hardware PTT after watchdog profile=${profile.id} timeoutMs=$timeoutMs source=$sourceAction")
            dispatch(PTTHardwarePhase.UP, "$sourceAction:watchdog")
            clearInactive()
        }
        releaseWatchdog = runnable
        handler.postDelayed(runnable, timeoutMs)
    }

    /**
     * Bookkeeping is cleared only when no press is pending or active, so fields still in use are
     * kept.
     */
    private fun clearInactive() {
        if (!active && pendingActivation == null) {
            activeSourceAction = ""
            keyDownAtMs = 0L
        }
    }
}
