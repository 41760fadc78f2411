/*
 * Exercises device helpers through the app graph against a test backend: an app update downloaded,
 * verified and handed to the installer, and telemetry that reaches the server only when a session
 * is known. AudioSessionTest drives AndroidAudioSessionCoordinator directly, checking how leases
 * are granted, denied and preempted, and how audio mode and focus follow them. DeviceHelpersTest
 * starts its backend and signs Alice in while each test instance is built, and tearDown stops the
 * app before closing that backend.
 */
package com.mellenor.realtimeptt

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.core.model.AudioSessionOwner
import com.mellenor.realtimeptt.core.model.AudioSessionRequest
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * JUnit builds an instance per test, so the field initializers and init give each test its own
 * backend and sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceHelpersTest {
    private val backend = startStandInBackend()
    private val context = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph = context.appGraph

    init {
        // runBlocking because init cannot suspend; the graph holds Alice's session afterwards.
        runBlocking { graph.authRepository.signIn("alice@example.com", "alice-pass") }
    }

    @After
    fun tearDown() {
        stopApp()
        backend.close()
    }

    @Test
    fun updateWhoseBytesMatchTheManifestReachesTheInstallerAndOneThatDoesNotIsRefused() {
        val manager = graph.appUpdateManager
        val manifest = runBlocking { manager.checkForUpdate() }
        val pkg = manifest.packageInfo!!
        assertTrue(manifest.updateAvailable)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // pumpingMainLooper keeps the main looper running while the download and verification
        // finish.
        assertTrue(pumpingMainLooper { manager.downloadVerifyAndOpenInstaller(manifest) }.installerLaunched)
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a FileProvider content URI under app_updates, not a file path.
        assertEquals("content://com.mellenor.realtimeptt.fileprovider/app_updates/${pkg.fileName}", installer.data.toString())
        val downloaded = File(context.cacheDir, "app-updates/${pkg.fileName}")
        assertEquals(pkg.sizeBytes, downloaded.length())

        // Each variant changes one field, a different sha256 or a size one byte larger, and either
        // must be refused.
        for (bad in listOf(pkg.copy(sha256 = "0".repeat(64)), pkg.copy(sizeBytes = pkg.sizeBytes + 1))) {
            // runCatching keeps the exception; after it the download must be deleted and no
            // activity started.
            val refused = runCatching { pumpingMainLooper { manager.downloadVerifyAndOpenInstaller(manifest.copy(packageInfo = bad)) } }
            assertTrue(refused.exceptionOrNull()!!.message!!.contains("mismatch"))
            assertFalse(downloaded.exists())
            assertNull(shadowOf(context).nextStartedActivity)
        }

        // Without the install permission the user is sent to grant it, and no installer opens.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // With the permission off, download ends with a request for it instead of an installer.
        val result = pumpingMainLooper { manager.downloadVerifyAndOpenInstaller(manifest) }
        assertTrue(result.installPermissionRequired && !result.installerLaunched)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun telemetryEventReachesTheServerOnlyWithASession() {
        // This reporter's session provider returns null, so its event must not reach the server.
        PTTTelemetryReporter(graph.pttControlApi, graph.json) { null }
            .emitAsync(PttAttemptTrace("dropped", "ch-ops", 0L), role = "publisher", eventName = "floor.requested")
        val reporter = PTTTelemetryReporter(graph.pttControlApi, graph.json) { TelemetrySessionInfo("session-1", "Desk") }
        val trace = reporter.newAttempt("ch-ops")
        reporter.emitAsync(trace, role = "publisher", eventName = "floor.granted", payload = buildJsonObject { put("rtt_ms", 42) })

        // Waits for the first event at the backend; single() then needs exactly one, the event
        // sent with a session.
        val event = await("telemetry at the stand-in", { backend.telemetryEvents }) { it.isNotEmpty() }.single()
        assertEquals(trace.attemptId, event["attempt_id"]!!.jsonPrimitive.content)
        assertEquals("floor.granted", event["event_name"]!!.jsonPrimitive.content)
        // The reporter fills source, and client_instance_id from the first value of
        // TelemetrySessionInfo.
        assertEquals("android_client", event["source"]!!.jsonPrimitive.content)
        assertEquals("session-1", event["client_instance_id"]!!.jsonPrimitive.content)
    }
}

/**
 * Runs the audio session coordinator against Robolectric's AudioManager, checking leases, focus
 * and audio mode.
 */
@RunWith(RobolectricTestRunner::class)
class AudioSessionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!

    // The coordinator is process-wide; each test binds a fresh one to its own application.
    private val coordinator = AndroidAudioSessionCoordinator::class.java.getDeclaredField("instance")
        .apply { isAccessible = true; set(null, null) }
        .let { AndroidAudioSessionCoordinator.get(context) }

    /**
     * key serves as both the lease key and the channel id.
     */
    private fun request(owner: AudioSessionOwner, key: String = "ch-ops") = AudioSessionRequest(owner, key, channelId = key)

    @Test
    fun callPreemptsPttAndGivesTheAudioBack() {
        var pttPreempted = false
        val ptt = coordinator.acquire(request(AudioSessionOwner.PttFloorTransmit)) { pttPreempted = true }
        assertTrue(ptt.granted)

        val call = coordinator.acquire(request(AudioSessionOwner.VoiceCall, "call-1"))
        assertTrue(call.granted)
        // The call's grant lists the PTT lease it preempted.
        assertEquals(listOf(ptt.lease), call.preempted)
        // The preemption callback runs through the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pttPreempted)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        // While the call holds audio, a new PTT transmit is denied with the reason naming
        // VoiceCall.
        assertEquals("VoiceCall", coordinator.acquire(request(AudioSessionOwner.PttFloorTransmit)).denialReason)

        coordinator.release(call.lease)
        // Releasing the call restores MODE_NORMAL, and PTT can acquire again.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertTrue(coordinator.acquire(request(AudioSessionOwner.PttFloorTransmit)).granted)
        // releaseOwner drops every lease of that owner, leaving none.
        coordinator.releaseOwner(AudioSessionOwner.PttFloorTransmit)
        assertTrue(coordinator.snapshot().isEmpty())
    }

    @Test
    fun deniedFocusLeavesNoLeaseAndLostFocusEndsEveryLease() {
        // With focus refused, the request is denied and no lease is kept.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val denied = coordinator.acquire(request(AudioSessionOwner.PttGroupReceive))
        assertEquals("android_audio_focus_denied", denied.denialReason)
        assertTrue(coordinator.snapshot().isEmpty())

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        var receivePreempted = false
        coordinator.acquire(request(AudioSessionOwner.PttGroupReceive)) { receivePreempted = true }
        // Group receive and a stored voice message share the speaker.
        assertTrue(coordinator.acquire(request(AudioSessionOwner.VoiceMessagePlayback, "msg-1")).granted)
        // Both leases are held at once.
        assertEquals(2, coordinator.snapshot().size)

        // Invokes the listener from the latest focus request with a permanent loss.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(receivePreempted)
        assertTrue(coordinator.snapshot().isEmpty())
    }
}
