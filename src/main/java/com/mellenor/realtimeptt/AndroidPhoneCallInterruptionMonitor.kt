/*
 * Both the phone-state receiver and checkCurrentAudioMode feed publish, which changes the shared
 * flag under a lock and then, outside the lock, logs, records diagnostics and calls
 * onInterruption. start registers the receiver at most once and then reads the audio mode right
 * away. stop undoes the registration, so start and stop can be paired repeatedly. The stored
 * reason records which source last set the flag, and that decides whether a later audio-mode
 * reading may clear it.
 */
package com.mellenor.realtimeptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Merges phone-state broadcasts and the audio mode into one call-active flag, and reports only
 * changes of that flag to onInterruption.
 */
class AndroidPhoneCallInterruptionMonitor(
    context: Context,
    private val onInterruption: (AndroidPhoneCallInterruptionEvent) -> Unit,
) {
    /**
     * Set from outside at any time and read in publish without the lock, so a change takes effect
     * for the next event.
     */
    @Volatile
    var deviceDiagnostics: DeviceDiagnosticsRecorder? = null

    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val lock = Any()
    private var started = false
    private var callActive = false
    /**
     * Holds the reason of the event that turned the flag on, and is empty while the flag is off.
     */
    private var callActiveReason = ""

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
                return
            }
            // A missing state extra matches no branch, so the broadcast is ignored.
            when (val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE).orEmpty()) {
                // Ringing and off-hook both count as active, and the reason carries the raw state
                // value.
                TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_OFFHOOK,
                -> publish(
                    active = true,
                    reason = "phone_state_$state",
                    state = state,
                )
                TelephonyManager.EXTRA_STATE_IDLE -> publish(
                    active = false,
                    reason = "phone_state_idle",
                    state = state,
                )
            }
        }
    }

    fun start(reason: String) {
        // The flag is flipped under the lock so concurrent start calls register the receiver only
        // once, while the registration itself runs outside the lock.
        val shouldRegister = synchronized(lock) {
            if (started) {
                false
            } else {
                started = true
                true
            }
        }
        if (shouldRegister) {
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            // On failure the flag is reset so that a later start can try again.
            runCatching {
                // Android 13 and later require an export flag, and exported lets the system's
                // phone-state broadcast reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    @Suppress("DEPRECATION")
                    appContext.registerReceiver(receiver, filter)
                }
            }.onSuccess {
                Log.i(TAG, "Registered phone-call interruption monitor reason=$reason")
            }.onFailure { error ->
                synchronized(lock) {
                    started = false
                }
                Log.w(TAG, "Phone-call monitor registration failed reason=$reason: ${error.message}")
            }
        }
        // Runs even when already started or when registration failed, so a call already in
        // progress is detected.
        checkCurrentAudioMode("${reason}_start")
    }

    fun stop() {
        val shouldUnregister = synchronized(lock) {
            if (!started) {
                false
            } else {
                started = false
                true
            }
        }
        if (!shouldUnregister) {
            return
        }
        runCatching {
            appContext.unregisterReceiver(receiver)
        }.onFailure { error ->
            Log.w(TAG, "Phone-call monitor unregister failed: ${error.message}")
        }
    }

    fun checkCurrentAudioMode(reason: String) {
        val mode = audioManager.mode
        when {
            mode == AudioManager.MODE_IN_CALL -> publish(
                active = true,
                reason = "audio_mode_in_call_$reason",
                state = "audio_mode_in_call",
            )
            // Audio mode only clears a flag that audio mode set: if an off-hook broadcast set it,
            // MODE_NORMAL is ignored and only an idle broadcast ends the call.
            isCallActiveFromAudioMode() && mode == AudioManager.MODE_NORMAL -> publish(
                active = false,
                reason = "audio_mode_normal_$reason",
                state = "audio_mode_normal",
            )
        }
    }

    fun isCallActive(): Boolean = synchronized(lock) { callActive }

    private fun isCallActiveFromAudioMode(): Boolean = synchronized(lock) {
        callActive && callActiveReason.startsWith("audio_mode_")
    }

    private fun publish(
        active: Boolean,
        reason: String,
        state: String,
    ) {
        // This is a compare-and-set, so a ringing broadcast followed by off-hook produces one
        // event, since the second finds the flag already true and returns.
        val event = synchronized(lock) {
            if (callActive == active) {
                null
            } else {
                callActive = active
                callActiveReason = if (active) reason else ""
                AndroidPhoneCallInterruptionEvent(
                    active = active,
                    reason = reason,
                    state = state,
                )
            }
        } ?: return

        // Side effects run after the lock is released, so slow logging or callbacks never hold up
        // other threads updating the flag.
        Log.i(
            TAG,
            "phone-call interruption active=${event.active} reason=${event.reason} state=${event.state}",
        )
        deviceDiagnostics?.record(
            eventType = if (event.active) "phone_call.started" else "phone_call.ended",
            severity = if (event.active) "warn" else "info",
            payload = buildJsonObject {
                put("reason", event.reason)
                put("state", event.state)
                put("elapsed_realtime_ms", event.elapsedRealtimeMs)
            },
        )
        // Diagnostics are flushed only when a call ends.
        if (!event.active) {
            deviceDiagnostics?.flushAsync("phone_call_ended")
        }
        onInterruption(event)
    }

    private companion object {
        private const val TAG = "PhoneCallInterruption"
    }
}
