/*
 * Checks NativeMediaDiagnosticsRunner and MainActivity's debug intent handling under Robolectric.
 * One test runs every NativeMediaProbeStage with the microphone allowed and checks each stage's
 * success and summary text. Another runs the capture stage with the microphone permission denied
 * and checks the exact failed outcome. The third launches MainActivity with the hardware PTT
 * dispatch action twice and reads PTTHardwareKeyBus to see that the press is acted on only once
 * the application carries FLAG_DEBUGGABLE.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class MediaProbeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachProbeStageReturnsItsSummary() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val runner = NativeMediaDiagnosticsRunner(app)
        // associateWith runs the stages one after another in their declared order, each run
        // completing inside runBlocking before the next begins.
        val summaries = NativeMediaProbeStage.entries.associateWith { runner.run(it) }

        // The summary message is the failure text, so a failing stage reports why it failed.
        summaries.values.forEach { assertTrue(it.message, it.success) }
        assertTrue(summaries.getValue(NativeMediaProbeStage.EXPLICIT_AUDIO_CAPTURE).message
            .startsWith("Explicit AudioRecord capture completed: source=VOICE_COMMUNICATION, sampleRate=48000Hz"))
        assertTrue(summaries.getValue(NativeMediaProbeStage.EXPLICIT_AUDIO_PLAYOUT).message
            .startsWith("Explicit AudioTrack playout completed: usage=MEDIA"))
        assertTrue(summaries.getValue(NativeMediaProbeStage.OPUS_CODEC_ROUNDTRIP).message
            .matches(Regex("Opus codec roundtrip completed: opus implementation=concentus-java, .*frames=8, .*decoded=15360B\\. \\(\\d+ ms\\)")))
    }

    @Test
    fun anAdbActionOnMainActivityIsTakenOnADebuggableBuildOnly() {
        val events = CopyOnWriteArrayList<PTTHardwareIntentEvent>()
        // An Unconfined collector starts on this thread right away, so it is already collecting
        // before the first activity is created.
        val collector = GlobalScope.launch(Dispatchers.Unconfined) { PTTHardwareKeyBus.events.collect { events += it } }
        val press = Intent(NativeMediaProbeIntentActions.ACTION_DISPATCH_HARDWARE_PTT)
            .putExtra(NativeMediaProbeIntentActions.EXTRA_ACTIVE, true)
        Robolectric.buildActivity(MainActivity::class.java, press).create()
        // Without the debuggable flag, the action in the launch intent is ignored.
        assertTrue(events.isEmpty())

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Robolectric.buildActivity(MainActivity::class.java, press).create()
        // The event may arrive after create returns, so it is awaited; single() also proves the
        // press was delivered exactly once.
        assertEquals(PTTHardwarePhase.DOWN, await("press", events::toList) { it.isNotEmpty() }.single().phase)
        // The collector runs in GlobalScope, so it is cancelled here so that it doesn't outlive
        // the test.
        collector.cancel()
    }

    @Test
    fun captureProbeFailsWithoutTheMicrophonePermission() = runBlocking {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val outcome = NativeMediaDiagnosticsRunner(app).run(NativeMediaProbeStage.EXPLICIT_AUDIO_CAPTURE)
        // The whole outcome is compared, including the exact failure message.
        assertEquals(NativeMediaProbeOutcome(NativeMediaProbeStage.EXPLICIT_AUDIO_CAPTURE, false, "RECORD_AUDIO permission is not granted"), outcome)
    }
}
