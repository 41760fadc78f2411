/*
 * Drives AI mode through the app's view model under Robolectric, against a backend started before
 * each test and closed after the app stops. A source provider on ShadowAudioRecord feeds the
 * microphone a generated tone, or an error code once one is set, and an AudioTrack listener
 * collects every played buffer into playout. Each test signs Alice in through aiModeOpen and waits
 * for the capability it needs. It then checks push-to-talk, realtime voice start and stop, or a
 * capture failure through the state the view model publishes.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.backend.StubBackend

/** AI mode through the view model, as the graph builds it, against the stand-in backend's AI service. */
@RunWith(RobolectricTestRunner::class)
class AiModeTest {
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()
    /**
     * Each read takes the next index, which sets the tone's phase and lets a test wait for a
     * number of captured frames.
     */
    private val microphoneReads = AtomicInteger()
    /** A recorder error code the microphone returns once set, as when the audio device dies. */
    @Volatile private var microphoneError = 0
    /**
     * A thread-safe list, because the AudioTrack listener appends while the test thread sums and
     * reads it.
     */
    private val playout = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        // RECORD_AUDIO is granted before any view model exists, so capture is allowed when a turn
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a 1 kHz tone, one 20 ms frame at 48 kHz a read.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // The 5 ms sleep paces reads so capture does not spin.
                    Thread.sleep(5)
                    // A negative value is returned as the read result, so the capture loop sees an
                    // AudioRecord error code instead of a byte count.
                    if (microphoneError < 0) return microphoneError
                    val frame = microphoneReads.getAndIncrement()
                    for (i in 0 until sizeInBytes / 2) {
                        // The sample index frame * 960 + i keeps the phase continuous across reads
                        // when each read is 960 samples: frame 2 with i 0 is sample 1920, 40 ms
                        // in. Amplitude 8000 stays well inside 16-bit range.
                        val value = (8000 * sin(2 * PI * 1000 * (frame * 960 + i) / 48_000)).toInt()
                        // Little-endian: the low byte first, then the high byte from shr 8.
                        audioData[offsetInBytes + 2 * i] = value.toByte()
                        audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                    }
                    return sizeInBytes
                }
            }
        }
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> playout += data }
    }

    @After
    fun stopBackend() {
        stopApp()
        backend.close()
    }

    /** Alice has the assistant and terminal AI mode. */
    private fun aiModeOpen(ready: (AppUiState) -> Boolean): PTTAppViewModel =
        app.newViewModel().apply {
            // Waits for bootstrapping to end before typing credentials. ready lets each test wait
            // for the capability it exercises.
            await("bootstrap") { !it.bootstrapping }
            updateEmail("alice@example.com")
            updatePassword("alice-pass")
            signIn()
            await("signed in") { it.auth.authenticated }
            openAiMode()
            await("capabilities", ready)
        }

    @Test
    fun holdToTalkSendsOpusAndPlaysTheReply() {
        val vm = aiModeOpen { it.aiMode.capabilities.androidPushToTalkReady }
        vm.setAiPushToTalkHolding(true)
        vm.await("talking") { it.aiMode.sending && it.aiMode.realtimeState.status == "talking" }
        // The count is taken once talking starts, so the next wait counts only reads made while
        // held: 25 reads are 25 × 20 ms = 500 ms of tone.
        val heard = microphoneReads.get()
        vm.await("microphone") { microphoneReads.get() >= heard + 25 }
        // The reply wait below needs 25 × 1920 bytes of playout, that is 25 frames of 960 16-bit
        // samples, matching the 25 reads captured.
        vm.setAiPushToTalkHolding(false)
        // The stand-in sends back the packets it received, then closes: the tone plays and the turn
        // ends with the reply, not at the 12 s reply timeout.
        vm.await("reply played") { it.aiMode.realtimeState.status == "idle" && playout.sumOf { it.size } >= 25 * 1920 }
        // Waits until the device diagnostics file holds a downlink_finished entry; a file not yet
        // written reads as empty text.
        await("turn ended", { File(app.filesDir, "diagnostics/device-diagnostics.jsonl").takeIf { it.exists() }?.readText().orEmpty() }) { "downlink_finished" in it }
        // Joins byte pairs into signed 16-bit samples: the low byte is masked to 0..255 and the
        // high byte keeps its sign through shl 8, so bytes 0x40, 0xE0 give -8128.
        val loud = playout.flatMap { pcm -> (pcm.indices step 2).map { (pcm[it].toInt() and 0xff) or (pcm[it + 1].toInt() shl 8) } }
            .count { it > 4000 }
        // For an 8000-amplitude tone about a third of each cycle lies above 4000, so 25 frames
        // (24,000 samples) give roughly 8,000 such samples; over 1000 shows the tone came back.
        assertTrue("played samples above 4000: $loud", loud > 1000)
    }

    @Test
    fun realtimeVoiceStartsAndStops() {
        val vm = aiModeOpen { it.aiMode.capabilities.androidRealtimeVoiceReady }
        vm.setAiRealtimeEnabled(true)
        val listening = vm.await("listening") { it.aiMode.realtimeState.status == "listening" }.aiMode
        // While listening, the mode is realtime_voice and playback runs with nothing sent.
        assertEquals("realtime_voice", listening.realtimeState.mode)
        assertTrue(listening.playing && listening.realtimeEnabled && !listening.sending)
        vm.setAiRealtimeEnabled(false)
        val stopped = vm.await("stopped") { it.aiMode.realtimeState.status == "idle" }.aiMode
        // The state equals a default AiRealtimeRuntimeState, so nothing from the session is kept.
        assertEquals(AiRealtimeRuntimeState(), stopped.realtimeState)
        assertTrue(!stopped.playing && !stopped.realtimeEnabled)
    }

    @Test
    fun aMicrophoneThatFailsEndsRealtimeVoiceWithItsError() {
        val vm = aiModeOpen { it.aiMode.capabilities.androidRealtimeVoiceReady }
        vm.setAiRealtimeEnabled(true)
        vm.await("listening") { it.aiMode.realtimeState.status == "listening" }
        // ERROR_DEAD_OBJECT is negative, so every read from now on returns it instead of audio.
        microphoneError = AudioRecord.ERROR_DEAD_OBJECT
        // the loop reports the error before it turns listening off
        val failed = vm.await("capture failed") { it.aiMode.realtimeState.let { state -> state.status == "error" && !state.listening } }
            .aiMode.realtimeState
        // The message carries the raw code returned by the failed read.
        assertEquals("AudioRecord read failed: ${AudioRecord.ERROR_DEAD_OBJECT}", failed.errorMessage)
    }
}
