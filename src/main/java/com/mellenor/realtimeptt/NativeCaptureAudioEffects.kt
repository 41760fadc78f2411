/*
 * Wraps Android's acoustic echo canceler and noise suppressor for one audio session. Create checks
 * each effect's availability, builds and enables it, and keeps whatever succeeded; null stands for
 * an effect that is disabled, unavailable or failed. The instance holds these effects until
 * release frees them, and both steps log per-effect outcomes. No automatic gain control effect is
 * created, and the log always reports it as off.
 */
package com.mellenor.realtimeptt

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log

class NativeCaptureAudioEffects private constructor(
    private val audioSessionId: Int,
    private val acousticEchoCanceler: AcousticEchoCanceler?,
    private val noiseSuppressor: NoiseSuppressor?
) {
    /**
     * Each effect is released in its own runCatching, so a failure freeing the echo canceler still
     * lets the noise suppressor be freed; failures are logged, not rethrown.
     */
    fun release() {
        runCatching { acousticEchoCanceler?.release() }
            .onFailure { Log.w(TAG, "AEC release failed session=$audioSessionId: ${it.message}") }
        runCatching { noiseSuppressor?.release() }
            .onFailure { Log.w(TAG, "NS release failed session=$audioSessionId: ${it.message}") }
        Log.i(
            TAG,
            "capture audio effects released session=$audioSessionId aec=${acousticEchoCanceler != null} " +
                "ns=${noiseSuppressor != null}"
        )
    }

    companion object {
        private const val TAG = "NativeCaptureEffects"

        fun create(audioSessionId: Int, enabled: Boolean = true): NativeCaptureAudioEffects {
            // When disabled, the instance holds no effects, so release only logs.
            if (!enabled) {
                Log.i(TAG, "capture audio effects disabled by device profile session=$audioSessionId")
                return NativeCaptureAudioEffects(audioSessionId, null, null)
            }
            val aecAvailable = AcousticEchoCanceler.isAvailable()
            val nsAvailable = NoiseSuppressor.isAvailable()
            val aec = if (aecAvailable) createAcousticEchoCanceler(audioSessionId) else null
            val ns = if (nsAvailable) createNoiseSuppressor(audioSessionId) else null
            Log.i(
                TAG,
                "capture audio effects session=$audioSessionId aecAvailable=$aecAvailable " +
                    "aecCreated=${aec != null} aecEnabled=${aec?.enabled == true} " +
                    "nsAvailable=$nsAvailable nsCreated=${ns != null} nsEnabled=${ns?.enabled == true} " +
                    "agcEnabled=false"
            )
            return NativeCaptureAudioEffects(audioSessionId, aec, ns)
        }

        /**
         * A null return from create and any exception during create or enabling both end as null
         * with a warning, so effect setup failures do not propagate to the caller.
         */
        private fun createAcousticEchoCanceler(audioSessionId: Int): AcousticEchoCanceler? =
            runCatching {
                AcousticEchoCanceler.create(audioSessionId)?.apply { enabled = true }
            }.getOrElse {
                Log.w(TAG, "AEC create/enable failed session=$audioSessionId: ${it.message}")
                null
            }

        private fun createNoiseSuppressor(audioSessionId: Int): NoiseSuppressor? =
            runCatching {
                NoiseSuppressor.create(audioSessionId)?.apply { enabled = true }
            }.getOrElse {
                Log.w(TAG, "NS create/enable failed session=$audioSessionId: ${it.message}")
                null
            }
    }
}
