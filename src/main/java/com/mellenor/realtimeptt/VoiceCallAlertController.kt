/*
 * Plays a ringtone and a repeating vibration for one incoming voice call at a time, and stops both
 * on request. start and stop share one lock that guards the active call id and the ringtone, so a
 * new call id tears down the previous alert before starting its own. Failures to start or stop
 * sound or vibration are caught and logged rather than thrown to the caller.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

class VoiceCallAlertController(context: Context) {
    /**
     * The application context is kept rather than the context passed in.
     */
    private val appContext = context.applicationContext
    private val lock = Any()
    /**
     * Empty means no alert is active; it is read and written only under lock.
     */
    private var activeCallId = ""
    private var ringtone: Ringtone? = null

    fun start(callId: String) {
        val trimmedCallId = callId.trim()
        if (trimmedCallId.isBlank()) {
            stop("blank_call")
            return
        }
        synchronized(lock) {
            // A repeated start for the call that is already ringing does nothing. If the ringtone
            // has stopped, for example after playing once before Android P, the alert is
            // restarted.
            if (activeCallId == trimmedCallId && ringtone?.isPlaying == true) {
                return
            }
            // Clears any earlier call's sound and vibration so two alerts never overlap.
            stopLocked("switch_call")
            activeCallId = trimmedCallId
            startRingtoneLocked(trimmedCallId)
            startVibrationLocked(trimmedCallId)
        }
    }

    fun stop(reason: String = "stopped") {
        synchronized(lock) {
            stopLocked(reason)
        }
    }

    private fun startRingtoneLocked(callId: String) {
        runCatching {
            // Falls back to the notification sound. With neither default set, return leaves this
            // method with no ringtone, but vibration still starts.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return
            ringtone = RingtoneManager.getRingtone(appContext, uri)?.also { player ->
                player.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping needs API 28; on earlier versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    player.isLooping = true
                }
                player.play()
            }
        }.onFailure { error ->
            Log.w("VoiceCallAlert", "failed to start ringtone call=$callId: ${error.message}")
        }
    }

    private fun startVibrationLocked(callId: String) {
        runCatching {
            val vibrator = vibrator() ?: return
            if (!vibrator.hasVibrator()) return
            // Timings in milliseconds, alternating off and on: start now, buzz 450, pause 350,
            // buzz 450, pause 900. Repeat index 0 loops the whole pattern until cancel.
            val pattern = longArrayOf(0, 450, 350, 450, 900)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, 0)
            }
        }.onFailure { error ->
            Log.w("VoiceCallAlert", "failed to start vibration call=$callId: ${error.message}")
        }
    }

    /**
     * The call id and ringtone are cleared even when stopping the ringtone throws, so the next
     * start begins from a clean state.
     */
    private fun stopLocked(reason: String) {
        activeCallId = ""
        runCatching {
            ringtone?.stop()
        }.onFailure { error ->
            Log.w("VoiceCallAlert", "failed to stop ringtone reason=$reason: ${error.message}")
        }
        ringtone = null
        runCatching {
            vibrator()?.cancel()
        }.onFailure { error ->
            Log.w("VoiceCallAlert", "failed to stop vibration reason=$reason: ${error.message}")
        }
    }

    /**
     * VibratorManager exists from API 31; older versions use the deprecated service lookup. Null
     * when no vibrator service is available.
     */
    private fun vibrator() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
}
