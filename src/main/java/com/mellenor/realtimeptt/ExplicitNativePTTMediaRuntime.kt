package com.mellenor.realtimeptt

import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import com.mellenor.realtimeptt.core.network.PttAudioFrameDto

import java.util.Locale

private const val AUDIO_LEVEL_EMIT_EVERY_FRAMES = 2L

private const val CAPTURE_BUFFER_FRAME_MULTIPLIER = 2

private const val LEADING_PRE_ROLL_DROP_TELEMETRY_INTERVAL_MS = 5_000L

private const val LEADING_PRE_ROLL_MAX_FRAMES = 16

private const val PLAYOUT_FRAME_QUEUE_CAPACITY = 256

private const val PLAYOUT_IDLE_EVENT_DELAY_MS = 1_500L

private const val PTT_AUDIO_CODEC_OPUS = "opus"

private const val ENCODE_TIMING_LOG_FIRST_FRAMES = 5L

private const val ENCODE_TIMING_LOG_EVERY_FRAMES = 50L

/**
 * Reads until the buffer is full. A negative error code is returned as is. A zero read returns the
 * short count.
 */
private fun readFullPcmFrame(recorder: AudioRecord, buffer: ByteArray): Int {
    var offset = 0
    while (offset < buffer.size) {
        val read =
            AndroidAudioCompat.readBlocking(
                recorder,
                buffer,
                offset,
                buffer.size - offset,
            )
        if (read < 0) {
            Log.w("ExplicitNativePTTMedia", "AudioRecord read failed code=$read")
            return read
        }
        // A zero read stops early, so a partial frame is returned instead of spinning.
        if (read == 0) {
            return offset
        }
        offset += read
    }
    return offset
}

private fun normalizePttAudioSourceType(sourceType: String?): String {
    return sourceType.orEmpty().trim().lowercase(Locale.ROOT)
}

/**
 * Frames with the same key belong to one stream. Null ids become empty parts, and the source type
 * is trimmed and lowercased.
 */
private fun playoutFrameKey(frame: PttAudioFrameDto): String {
    return listOf(
            frame.channelId,
            frame.senderSessionId.orEmpty(),
            normalizePttAudioSourceType(frame.sourceType),
            frame.attemptId.orEmpty(),
            frame.burstId.orEmpty(),
        )
        .joinToString(separator = "|")
}

/**
 * Alternating +amplitude and -amplitude as 16-bit little-endian samples. An odd trailing byte
 * stays zero. Amplitude 4 gives bytes 04 00 FC FF.
 */
private fun createKeepalivePcmFrame(
    sizeBytes: Int,
    amplitude: Short,
): ByteArray {
    val frame = ByteArray(sizeBytes)
    if (amplitude == 0.toShort()) {
        return frame
    }
    var sampleIndex = 0
    var byteIndex = 0
    while (byteIndex + 1 < sizeBytes) {
        val sample = if (sampleIndex % 2 == 0) amplitude else (-amplitude).toShort()
        frame[byteIndex] = (sample.toInt() and 0xFF).toByte()
        frame[byteIndex + 1] = ((sample.toInt() ushr 8) and 0xFF).toByte()
        sampleIndex += 1
        byteIndex += 2
    }
    return frame
}

// Replaces zero 16-bit little-endian samples with a low alternating signal.
private fun applyComfortNoiseToZeroSamplesInPlace(
    pcm: ByteArray,
    length: Int,
    amplitude: Short,
) {
    if (amplitude == 0.toShort()) {
        return
    }
    var sampleIndex = 0
    var byteIndex = 0
    while (byteIndex + 1 < length) {
        val sample =
            ((pcm[byteIndex].toInt() and 0xFF) or (pcm[byteIndex + 1].toInt() shl 8))
                .toShort()
        // Only exact zeros are replaced. The sign follows the sample position, not how many
        // samples were replaced.
        if (sample.toInt() == 0) {
            val noiseSample =
                if (sampleIndex % 2 == 0) amplitude else (-amplitude).toShort()
            pcm[byteIndex] = (noiseSample.toInt() and 0xFF).toByte()
            pcm[byteIndex + 1] = ((noiseSample.toInt() ushr 8) and 0xFF).toByte()
        }
        sampleIndex += 1
        byteIndex += 2
    }
}

/**
 * Only mono 48 kHz Opus is playable, and the codec name is matched case-insensitively. Anything
 * else returns null.
 */
private fun playoutCodecForFrame(
    frame: PttAudioFrameDto,
    profile: DeviceCapabilityProfile,
): NativePTTPlayoutCodecSpec? {
    if (frame.channels != 1) {
        return null
    }
    val codec = frame.codec.lowercase(Locale.ROOT)
    return when {
        codec == PTT_AUDIO_CODEC_OPUS && frame.sampleRateHz == 48_000 ->
            NativePTTPlayoutCodecs.opus(profile)

        else -> null
    }

}

private fun captureAudioSourceLabel(source: Int): String =
    when (source) {
        MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
        MediaRecorder.AudioSource.MIC -> "MIC"
        MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        MediaRecorder.AudioSource.REMOTE_SUBMIX -> "REMOTE_SUBMIX"
        MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
        MediaRecorder.AudioSource.VOICE_UPLINK -> "VOICE_UPLINK"
        MediaRecorder.AudioSource.VOICE_DOWNLINK -> "VOICE_DOWNLINK"
        MediaRecorder.AudioSource.VOICE_CALL -> "VOICE_CALL"
        else -> "SOURCE_$source"
    }
