/*
 * Writes microphone details to the Android log, either for every microphone the audio manager
 * reports or for those an AudioRecord is using. Both public methods skip the query below API 28
 * (Android P) and log one line saying so instead. A failed query is logged as a warning and
 * treated as an empty list, so logging goes on with count=0. Each microphone is printed through
 * the shared summary extension at the bottom.
 */
package com.mellenor.realtimeptt

import android.media.AudioManager
import android.media.AudioRecord
import android.media.MicrophoneInfo
import android.os.Build
import android.util.Log

object NativeMicrophoneTelemetry {
    private const val TAG = "NativeMicTelemetry"

    fun logAvailableMicrophones(audioManager: AudioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(TAG, "available microphones unsupported sdk=${Build.VERSION.SDK_INT}")
            return
        }
        val microphones = runCatching { audioManager.microphones }
            .onFailure { Log.w(TAG, "available microphones query failed: ${it.message}") }
            .getOrNull().orEmpty()
        Log.i(TAG, "available microphones count=${microphones.size}")
        microphones.forEachIndexed { index, microphone ->
            Log.i(TAG, "available microphone[$index] ${microphone.summary()}")
        }
    }

    fun logActiveMicrophones(recorder: AudioRecord, source: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(TAG, "active microphones unsupported sdk=${Build.VERSION.SDK_INT} source=$source")
            return
        }
        val microphones = runCatching { recorder.activeMicrophones }
            .onFailure { Log.w(TAG, "active microphones query failed session=${recorder.audioSessionId} source=$source: ${it.message}") }
            .getOrNull().orEmpty()
        // The requested=mono tag is fixed text and is not read from the recorder.
        Log.i(TAG, "active microphones session=${recorder.audioSessionId} source=$source requested=mono count=${microphones.size}")
        microphones.forEachIndexed { index, microphone ->
            Log.i(TAG, "active microphone[$index] ${microphone.summary()}")
        }
    }

    private fun MicrophoneInfo.summary(): String {
        // Prints each channel mapping pair as first:second inside brackets, giving [] when the
        // list is empty.
        val mapping = channelMapping.joinToString(prefix = "[", postfix = "]") { "${it.first}:${it.second}" }
        return "id=$id type=$type location=$location group=$group index=$indexInTheGroup address=${address.orEmpty()} channels=$mapping"
    }
}
