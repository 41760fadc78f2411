package com.mellenor.realtimeptt

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Location reporting, diagnostics upload and the phone-call pause, through the app graph and view model. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * The backend is started in the first field, which also makes the app's DataStore anew and
     * sets the server URLs, before the graph is read below.
     */
    private val backend = startStandInBackend()
    private val app = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph = app.appGraph

    @After
    fun tearDown() {
        // The app's coroutines and sockets are stopped while the backend is still up, so nothing
        // reconnects into the next test.
        stopApp()
        backend.close()
    }

    /** Alice's stored session is restored by the view model, as at app start. */
    private fun signedInViewModel(): PTTAppViewModel {
        // Sign-in writes the session through DataStore, so the main looper must keep running while
        // it suspends.
        pumpingMainLooper { graph.authRepository.signIn("alice@example.com", "alice-pass") }
        // The view model is made only after sign-in, so it picks up the stored session and reports
        // authenticated.
        return app.newViewModel().apply { await("restored") { it.auth.authenticated } }
    }

    /**
     * A null answer becomes a NullPointerException through !!, and runCatching turns that or a
     * request error into a failed Result, so callers can poll isSuccess.
     */
    private fun ownLatestLocation() = runCatching { pumpingMainLooper { graph.messagingRepository.getOwnLatestLocation() }!! }

    @Test
    fun withTrackingOnAFixFromTheLocationShadowIsReported() {
        simulateGpsFix(31.2304, 121.4737)
        val viewModel = signedInViewModel()
        // With tracking still off, nothing has been reported, so the lookup fails even though a
        // fix exists.
        assertTrue(ownLatestLocation().isFailure)

        viewModel.updateLocationActiveTrackingEnabled(true)
        val reported = await("location reported", ::ownLatestLocation) { it.isSuccess }.getOrThrow()
        assertEquals(31.2304, reported.latitude, 1e-6)
        assertEquals("gps", reported.provider)
        assertEquals("fixed", graph.locationProvider.currentStatus().status)
    }

    @Test
    fun diagnosticsUploadWhenEnabledAndNotWhenDisabled() {
        val viewModel = signedInViewModel()
        val diagnostics = graph.deviceDiagnostics
        // Lists the event_type of each event the backend has received; an event without that field
        // fails the test through !!.
        fun uploaded() = backend.diagnosticEvents.map { it["event_type"]!!.jsonPrimitive.content }
        diagnostics.record("test.while_disabled")
        diagnostics.recordOperational("test.operational")
        // Diagnostics use the network only after five quiet seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        diagnostics.flushAsync("test")
        // Gives a flush that wrongly uploads a fixed 300 ms to arrive, because there is no event
        // to wait for when nothing should happen.
        Thread.sleep(300)
        assertTrue(uploaded().isEmpty())

        viewModel.updateDiagnosticsUploadEnabled(true)
        await("upload", ::uploaded) { "test.operational" in it }
        // The event recorded with record() while upload was off is not sent later, but the one
        // recorded with recordOperational is.
        assertTrue("test.while_disabled" !in uploaded())
    }

    @Test
    fun phoneCallPausesPttAndItsEndResumesIt() {
        signedInViewModel()
        val ptt = graph.pttRuntime.terminalState
        // The pause is checked from a connected socket, so a status of phone_call can only come
        // from the broadcast.
        await("online", ptt::value) { it.websocketStatus == "connected" }
        // Sends the system phone-state broadcast: OFFHOOK stands for a call in progress and IDLE
        // for no call.
        fun phoneState(state: String) =
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        val paused = await("paused", ptt::value) { it.websocketStatus == "phone_call" }
        assertEquals("System phone call active. PTT is paused until the call ends.", paused.mediaNotice)

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        // Resuming means the socket is connected again and the pause notice has been cleared.
        await("resumed", ptt::value) { it.websocketStatus == "connected" && it.mediaNotice.isEmpty() }
    }
}
