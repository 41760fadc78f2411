/*
 * Tests ExplicitNativePTTMediaRuntime's send and play paths against Robolectric's audio shadows. A
 * fake microphone supplies PCM tone frames, the runtime's audioFrameSender puts outgoing frame
 * DTOs into a list, and a ShadowAudioTrack listener captures every buffer written for playback.
 * Sent frames are decoded with NativeOpusDecoder and judged by RMS level. Played frames are judged
 * by counting zero crossings, which give each frame's pitch. Every runtime made by runtime() is
 * kept so that stopApp cancels its scopes after each test.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.app.Application
import com.mellenor.realtimeptt.core.network.PttAudioFrameDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MediaRuntimeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val runtimes = mutableListOf<ExplicitNativePTTMediaRuntime>()

    @After
    fun stopRuntimes() = stopApp(*runtimes.toTypedArray())

    @Test
    fun publisherSendsOpusFramesFromTheMicrophoneAndStopsOnRelease() = runBlocking {
        // Each read gets the next frame of one continuous 1 kHz tone at amplitude 8000.
        feedMicrophone { tone(8000, it) }
        val sent = CopyOnWriteArrayList<PttAudioFrameDto>()
        val events = CopyOnWriteArrayList<NativeMediaWorkerEvent>()
        val runtime = runtime(profile(), sent, events)
        // These ids are expected to come back in every sent frame, as checked below.
        val attempt = PttAttemptTrace("attempt-1", "ch1", 0L, burstId = "burst-1")

        runtime.ensurePublisher("ch1", attempt)
        await("frames sent", sent::size) { it >= 5 }
        runtime.closePublisher("released")
        await("recorder stopped", { events.any { it is NativeMediaWorkerEvent.PublisherRecorderStopped } }) { it }
        // The count is taken once the recorder has stopped, and after 100 ms it must be unchanged,
        // so no frame goes out after release.
        val count = sent.size
        Thread.sleep(100)

        assertEquals(count, sent.size)
        // Sequence numbers start at 0 and have no gaps.
        assertEquals((0L until count).toList(), sent.map { it.sequence })
        val first = sent.first()
        assertEquals(listOf("ch1", "attempt-1", "burst-1", "opus", 48_000, 1, 20),
            listOf(first.channelId, first.attemptId, first.burstId, first.codec, first.sampleRateHz, first.channels, first.frameDurationMs))
        val decoder = NativeOpusDecoder()
        // The first four frames go through one decoder in order, and only the last is kept,
        // because a fresh decoder ramps up over its first frames.
        val pcm = sent.take(4).map { decoder.decode(Base64.getDecoder().decode(it.payload), 0L).single() }.last()
        // The full tone's RMS is 8000/√2 ≈ 5657, so the decoded level must fall within about ±1131
        // of it.
        assertEquals(rms(tone(8000, 3)), rms(pcm), 0.2 * rms(tone(8000, 3)))
        assertTrue(events.any { it is NativeMediaWorkerEvent.PublisherRecorderStarted })
    }

    @Test
    fun leadingPreRollKeepsTheNewestFramesUntilSendIsAuthorisedAndSendsThemFirst() = runBlocking {
        val events = CopyOnWriteArrayList<NativeMediaWorkerEvent>()
        // The microphone hears a tone until sending is authorised, silence after: the runtime reports the
        // authorisation (its second recorder start) between two frames.
        val authorised = { events.count { it is NativeMediaWorkerEvent.PublisherRecorderStarted } > 1 }
        val captured = feedMicrophone { tone(if (authorised()) 0 else 8000, it) }
        val sent = CopyOnWriteArrayList<PttAudioFrameDto>()
        val runtime = runtime(profile(), sent, events)

        // With sendImmediately false, frames are captured and held but not sent.
        runtime.ensurePublisher("ch1", null, sendImmediately = false)
        await("frames captured", captured::get) { it > 40 }
        assertTrue(sent.isEmpty())
        // Sending is authorised here. The runtime's second recorder-start event flips the fake
        // microphone to silence.
        runtime.ensurePublisher("ch1", null, sendImmediately = true)
        // 24 frames are at least the 16 held frames plus 8 live ones.
        await("frames sent", sent::size) { it >= 24 }
        runtime.closeAllAwait()

        val decoder = NativeOpusDecoder()
        // All sent frames are decoded in order through one decoder so its state carries from frame
        // to frame.
        val levels = sent.map { rms(decoder.decode(Base64.getDecoder().decode(it.payload), 0L).single()) }
        assertEquals((0L until sent.size).toList(), sent.map { it.sequence })
        // Of the 40 and more loud frames captured before the grant, only the newest 16 are kept, and they go
        // out first (a new decoder ramps up over two frames; the frame after them carries the codec's overlap).
        assertTrue(levels.toString(), levels.subList(2, 16).all { it > 3_000 } && levels.drop(17).all { it < 1_000 })
    }

    @Test
    fun incomingFramesOfOneStreamPlayInOrderThenTheIdleKeepaliveFollows() = runBlocking {
        val writes = CopyOnWriteArrayList<ByteArray>()
        // Gets every playback write, keepalive frames included.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> writes += data }
        val runtime = runtime(profile(), CopyOnWriteArrayList(), CopyOnWriteArrayList())
        runtime.ensureListener("ch1", null)

        val encoder = NativeOpusEncoder()
        // Each frame is one 20 ms tone frame at the given pitch, encoded by a single shared
        // encoder.
        fun frame(channelId: String, sequence: Long, hz: Int) = PttAudioFrameDto(
            channelId = channelId, senderSessionId = "peer", sequence = sequence, codec = "OPUS",
            sampleRateHz = 48_000, channels = 1, frameDurationMs = 20,
            payload = Base64.getEncoder().encodeToString(encoder.encode(tone(8000, 0, hz), 1920, 0L).single()),
        )
        // Each sequence carries its own pitch; sequence 1 arrives again late, and another channel's
        // frame comes in between: neither is played.
        listOf(frame("ch1", 0, 400), frame("ch1", 1, 800), frame("ch2", 9, 6400), frame("ch1", 2, 1600),
            frame("ch1", 1, 800), frame("ch1", 3, 3200)).forEach(runtime::handleAudioFrame)
        // Only ch1's four distinct sequences, 0 to 3, are played; the late repeat of 1 and the ch2
        // frame are dropped.
        await("frames played", { writes.count { !isKeepalive(it) } }) { it == 4 }
        // Robolectric's clock stands still; the keepalive waits until real audio is two intervals old.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        // The last keepalive write must come after the last real audio write.
        await("keepalive after the frames", { writes.indexOfLast { !isKeepalive(it) } < writes.indexOfLast { isKeepalive(it) } }) { it }
        runtime.closeAllAwait()

        // Counts sign changes between neighbouring samples. A tone of f Hz crosses zero 2·f·0.02
        // times in 20 ms: 400 Hz gives 16, 800 Hz 32, 1600 Hz 64 and 3200 Hz 128.
        val crossings = writes.filterNot { isKeepalive(it) }.map { pcm ->
            (2 until pcm.size step 2).count { (sample(pcm, it - 2) < 0) != (sample(pcm, it) < 0) }
        }
        // Rounds each count to the nearest multiple of 16 so small codec errors don't matter: 31 →
        // (31+8)/16·16 = 32.
        assertEquals(crossings.toString(), listOf(16, 32, 64, 128), crossings.map { (it + 8) / 16 * 16 })
    }

    /** Grants the microphone and feeds it one frame a read; returns the read count. */
    private fun feedMicrophone(frame: (Int) -> ByteArray): AtomicInteger {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val reads = AtomicInteger()
        // Each recorder gets a new source, but all of them share the read counter, so frame
        // indices carry on across recorder restarts.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Reads come every 2 ms instead of every 20, so many frames are captured
                    // quickly.
                    Thread.sleep(2)
                    // Copies sizeInBytes bytes from the frame, which requires each read to ask for
                    // no more than the 1920 bytes a frame has.
                    frame(reads.getAndIncrement()).copyInto(audioData, offsetInBytes, 0, sizeInBytes)
                    return sizeInBytes
                }
            }
        }
        return reads
    }

    /**
     * The keepalive is set to every 20 ms at amplitude 4, and isKeepalive below matches that
     * amplitude.
     */
    private fun profile() =
        DeviceCapabilityProfileResolver.resolve().copy(
            idlePlayoutKeepalive = IdlePlayoutKeepaliveProfile(enabled = true, intervalMs = 20L, comfortNoiseAmplitude = 4),
        )

    /**
     * The sender reports every frame as sent by returning true.
     */
    private fun runtime(
        profile: DeviceCapabilityProfile,
        sent: MutableList<PttAudioFrameDto>,
        events: MutableList<NativeMediaWorkerEvent>,
    ) = ExplicitNativePTTMediaRuntime(
        context = app,
        audioFrameSender = { sent += it; true },
        telemetryReporter = PTTTelemetryReporter(unusedApi(), Json, sessionInfoProvider = { null }),
        deviceCapabilityProfile = profile,
        workerEventSink = { events += it },
    ).also { runtimes += it }

    /**
     * Any call through this proxy throws.
     */
    private fun unusedApi(): RealtimeApiService =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RealtimeApiService::class.java)) { _, _, _ ->
            throw UnsupportedOperationException()
        } as RealtimeApiService

    private fun isKeepalive(pcm: ByteArray): Boolean =
        pcm.size == 1920 && (pcm.indices step 2).all { i -> sample(pcm, i) == if (i % 4 == 0) 4 else -4 }
}

/** One 20 ms frame of a tone, continuing the phase of the frame before it. */
private fun tone(amplitude: Int, frameIndex: Int, hz: Int = 1000): ByteArray {
    val pcm = ByteArray(1920)
    for (i in 0 until 960) {
        // Counting samples from frameIndex·960 keeps the phase continuous across frames; for
        // example, frame 1 starts at sample 960.
        val value = (amplitude * sin(2 * PI * hz * (frameIndex * 960 + i) / 48_000)).toInt()
        // Stores the sample as little-endian 16-bit: the low byte first, then the high byte.
        pcm[2 * i] = value.toByte()
        pcm[2 * i + 1] = (value shr 8).toByte()
    }
    return pcm
}

/**
 * Reads little-endian 16-bit: the low byte is masked unsigned and the high byte keeps its sign, so
 * 0xFC, 0xFF gives 252 | −256 = −4.
 */
private fun sample(pcm: ByteArray, i: Int): Int = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)

/**
 * The root mean square over the pcm.size / 2 samples of a frame.
 */
private fun rms(pcm: ByteArray): Double =
    sqrt((pcm.indices step 2).sumOf { sample(pcm, it).toDouble() * sample(pcm, it) } / (pcm.size / 2))
