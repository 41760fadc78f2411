/*
 * Wraps creation of AudioRecord and AudioTrack objects and their read and write calls so callers
 * get one interface across Android versions. On API 23 (M) and later it uses the builder classes
 * and passes explicit blocking or non-blocking modes. Below that it falls back to the deprecated
 * constructors and the plain read and write overloads. The object keeps no state, so a caller
 * first builds a recorder or track here and then passes it back into the read and write helpers.
 */
package com.mellenor.realtimeptt

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build

internal object AndroidAudioCompat {
    fun createVoiceCommunicationRecord(
        sampleRateHz: Int,
        channelMask: Int,
        encoding: Int,
        bufferSizeBytes: Int,
    ): AudioRecord =
        createAudioRecord(
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRateHz = sampleRateHz,
            channelMask = channelMask,
            encoding = encoding,
            bufferSizeBytes = bufferSizeBytes,
        )

    fun createAudioRecord(
        audioSource: Int,
        sampleRateHz: Int,
        channelMask: Int,
        encoding: Int,
        bufferSizeBytes: Int,
    ): AudioRecord =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The builder takes the format as one AudioFormat object, so the rate, channel mask
            // and encoding must be a combination the device accepts, or build() throws.
            AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(channelMask)
                        .setEncoding(encoding)
                        .build(),
                )
                .setBufferSizeInBytes(bufferSizeBytes)
                .build()
        } else {
            // The pre-M constructor takes the same five values positionally, so both branches get
            // the same audio source, format and buffer size.
            @Suppress("DEPRECATION")
            AudioRecord(
                audioSource,
                sampleRateHz,
                channelMask,
                encoding,
                bufferSizeBytes,
            )
        }

    fun createStreamingTrack(
        sampleRateHz: Int,
        channelMask: Int,
        encoding: Int,
        bufferSizeBytes: Int,
        usage: Int,
        contentType: Int,
        lowLatency: Boolean,
    ): AudioTrack =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(contentType)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(channelMask)
                        .setEncoding(encoding)
                        .build(),
                )
                .setBufferSizeInBytes(bufferSizeBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .also { builder ->
                    if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The performance mode setter exists only from API 26 (O), so on API 23 to
                        // 25 the lowLatency flag is dropped without notice.
                        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    }
                }
                .build()
        } else {
            // The legacy constructor has no AudioAttributes, so contentType and lowLatency are
            // ignored here and the usage survives only as the stream type chosen by
            // streamTypeForUsage.
            @Suppress("DEPRECATION")
            AudioTrack(
                streamTypeForUsage(usage),
                sampleRateHz,
                channelMask,
                encoding,
                bufferSizeBytes,
                AudioTrack.MODE_STREAM,
            )
        }

    fun readBlocking(
        recorder: AudioRecord,
        buffer: ByteArray,
        offset: Int,
        size: Int,
    ): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // READ_BLOCKING waits until size bytes are filled or an error occurs, and the result
            // is the byte count or a negative AudioRecord error code.
            recorder.read(buffer, offset, size, AudioRecord.READ_BLOCKING)
        } else {
            recorder.read(buffer, offset, size)
        }

    fun writeBlocking(
        track: AudioTrack,
        buffer: ByteArray,
        offset: Int,
        size: Int,
    ): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_BLOCKING waits until the whole range is queued in the track.
            track.write(buffer, offset, size, AudioTrack.WRITE_BLOCKING)
        } else {
            track.write(buffer, offset, size)
        }

    fun writeNonBlocking(
        track: AudioTrack,
        buffer: ByteArray,
        offset: Int,
        size: Int,
    ): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In non-blocking mode the return value can be smaller than size when the track buffer
            // is full, so callers must handle a partial count.
            track.write(buffer, offset, size, AudioTrack.WRITE_NON_BLOCKING)
        } else {
            // Before M there is no mode overload, so this takes the plain write, which on a
            // streaming track waits for buffer space like the blocking variant.
            track.write(buffer, offset, size)
        }

    @Suppress("DEPRECATION")
    fun setVolume(track: AudioTrack, volume: Float) {
        track.setVolume(volume)
    }

    // Legacy stream type used by the pre-M AudioTrack constructor.
    private fun streamTypeForUsage(usage: Int): Int =
        when (usage) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            // Any usage other than these two, such as USAGE_MEDIA, maps to STREAM_MUSIC.
            AudioAttributes.USAGE_ALARM -> AudioManager.STREAM_ALARM
            else -> AudioManager.STREAM_MUSIC
        }
}
