/*
 * Runs a short encode and decode round trip once for each pair of codec implementation and
 * profile, and returns a status line. A process-wide set records which keys have been claimed. A
 * key is added before warming starts and removed again if creating or using the codecs throws, so
 * only warmups that succeeded or are still running stay recorded. Both codecs are released after
 * the round trip whether it succeeds or not.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock

object NativeOpusCodecWarmup {
    private val warmedProfiles = mutableSetOf<String>()

    fun warmOnce(
        config: NativeOpusCodecConfig = NativeOpusCodec.standardConfig,
        useNativeBridge: Boolean = false,
    ): String {
        // The key joins the implementation and the profile id, e.g. native:low_cpu_realtime, so
        // the Java and native codecs are warmed separately.
        val key = "${if (useNativeBridge) "native" else "java"}:${config.id}"
        // The key is claimed inside the lock, so a second caller at the same time sees it as
        // warmed and gets the skipped message even while the first run is still going.
        val alreadyWarmed = synchronized(warmedProfiles) {
            if (key in warmedProfiles) {
                true
            } else {
                warmedProfiles += key
                false
            }
        }
        if (alreadyWarmed) {
            return "Opus warmup skipped: ${NativeOpusCodec.capabilitySummary(config, useNativeBridge)} already warmed."
        }

        val startedAt = SystemClock.elapsedRealtime()
        val encoder: NativeOpusFrameEncoder
        val decoder: NativeOpusFrameDecoder
        try {
            encoder = NativeOpusCodec.createEncoder(config, useNativeBridge = useNativeBridge)
            decoder = NativeOpusCodec.createDecoder(useNativeBridge = useNativeBridge)
        } catch (failure: Throwable) {
            // A codec that can't be made leaves the profile unwarmed, so a later call retries.
            synchronized(warmedProfiles) {
                warmedProfiles -= key
            }
            throw failure
        }
        var packetCount = 0
        var decodedBytes = 0
        try {
            repeat(OPUS_WARMUP_FRAMES) { index ->
                val pcm = ByteArray(NativeOpusCodec.PCM_FRAME_BYTES)
                fillWarmupPcm(pcm, frameIndex = index)
                // Timestamps move forward one frame at a time, so frame 2 gets 2 × 20 × 1000 =
                // 40000 µs. Each packet is decoded with its own frame's timestamp.
                val presentationTimeUs = index * NativeOpusCodec.FRAME_DURATION_MS * 1_000L
                encoder.encode(
                    pcm = pcm,
                    length = pcm.size,
                    presentationTimeUs = presentationTimeUs,
                ).forEach { packet ->
                    packetCount += 1
                    decoder.decode(packet, presentationTimeUs).forEach { decoded ->
                        decodedBytes += decoded.size
                    }
                }
            }
            // Zero packets or zero decoded bytes across all three frames fails the warmup, and the
            // catch below frees the key for a retry.
            check(packetCount > 0) { "Opus warmup produced no encoded packets" }
            check(decodedBytes > 0) { "Opus warmup produced no decoded PCM" }
        } catch (failure: Throwable) {
            // Allow a later attempt to warm this profile again.
            synchronized(warmedProfiles) {
                warmedProfiles -= key
            }
            throw failure
        } finally {
            // The decoder is released before the encoder. This block also runs after the catch
            // rethrows, so the codecs are freed on failure as well.
            decoder.release()
            encoder.release()
        }

        return "Opus warmup completed: ${NativeOpusCodec.capabilitySummary(config, useNativeBridge)}, " +
            "frames=$OPUS_WARMUP_FRAMES, packets=$packetCount, decoded=${decodedBytes}B, " +
            "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}."
    }
}
