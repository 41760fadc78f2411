/*
 * Runs the app graph's PTT runtime as one signed-in user while a second StandInClient joins
 * channels, takes the floor and sends Opus frames over its own realtime socket. Fields are built
 * in declaration order for each test instance: the backend starts, then the second client goes
 * online, and setUp signs the first user in through the auth repository. joinOps then restores
 * that session through ensureRuntimeReady and selects ch-ops. Assertions poll
 * runtime.terminalState through awaitState, or collect appRealtimeEvents through awaitEvent, which
 * subscribes before it runs its trigger. The file-level StandInClient extensions join channels,
 * request the floor over the socket and send a tone encoded with NativeOpusEncoder.
 */
package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.core.network.CreateDirectPttChannelRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import java.util.Base64
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.obj
import stubs.backend.str

/**
 * The PTT control runtime against the stand-in backend: Alice runs the app's runtime, Bob is a
 * second client speaking the realtime protocol directly.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class PTTControlRuntimeTest {
    /**
     * Initializers run in declaration order, so the backend exists before the graph is read and
     * before the second client is built against it.
     */
    private val backend = startStandInBackend()
    private val context = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph = context.appGraph
    private val runtime = graph.pttRuntime
    /**
     * online() is applied at construction, before setUp signs the first user in.
     */
    private val bob = StandInClient(backend, "bob@example.com", "bob-pass").online()
    /**
     * Set by joinOps from the restored session; tests compare its sessionId with the floor owner.
     */
    private lateinit var alice: AuthSessionState

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Sign-in through the repository only; joinOps then restores and binds the stored session
        // as at app start.
        runBlocking { graph.authRepository.signIn("alice@example.com", "alice-pass") }
    }

    @After
    fun tearDown() {
        // Closed in reverse order of creation: the client, then the app, then the backend.
        bob.close()
        stopApp()
        backend.close()
    }

    /** Alice's stored session is restored and bound as at app start, then she selects Operations. */
    private fun joinOps(): PTTTerminalState {
        // The !! fails the test here at once if ensureRuntimeReady yields null.
        alice = runBlocking { graph.ensureRuntimeReady() }!!
        runBlocking { runtime.selectChannel("ch-ops") }
        // All three conditions must hold, so later steps start with a connected socket and a
        // joined channel.
        return awaitState { it.selectedChannelId == "ch-ops" && it.joined && it.websocketStatus == "connected" }
    }

    @Test
    fun selectingAChannelJoinsItOverTheEdgeSocketAndHeartbeatsAreAcked() {
        val state = joinOps()
        assertEquals("Operations", state.selectedChannelName)
        assertEquals("edge-local", runtime.activeRealtimeTarget?.nodeId)
        // Polls a Boolean: true once a heartbeat generation exists and its first success has been
        // reported for that same generation.
        await("heartbeat acked", { runtime.heartbeatGeneration > 0 && runtime.heartbeatFirstSuccessReportedGeneration == runtime.heartbeatGeneration }) { it }
        // Bob's view of the channel lists Alice's session as joined.
        bob.post("/api/v1/ptt/channels/ch-ops/join")
        // The second client joins first so its heartbeat returns the channel state;
        // active_sessions is checked as raw text for the first user's session id.
        val sessions = bob.post("/api/v1/ptt/channels/ch-ops/heartbeat").obj("state")!!.getValue("active_sessions").toString()
        assertTrue(sessions.contains(alice.sessionId))
    }

    @Test
    fun talkTakesTheFloorSendsAudioAndReleaseFreesIt() {
        // Joining first makes the second client a listener that receives the talk frames.
        bob.join("ch-ops")
        joinOps()
        runtime.setTalking(true)
        awaitState { it.floorOwnerSessionId == alice.sessionId && it.publisherStatus == "talking" }
        // At least three frames must arrive, which shows audio keeps flowing rather than a single
        // packet.
        await("frames at bob", { bob.frames.size }) { it >= 3 }
        assertTrue(bob.frames.all { it.str("channel_id") == "ch-ops" && it.str("codec") == "opus" })

        runtime.setTalking(false)
        awaitState { it.floorOpen && it.publisherStatus == "idle" && !it.holdActive }
        // The server heartbeat must show no floor either, so the release reached the server and
        // not only local state.
        assertNull(bob.post("/api/v1/ptt/channels/ch-ops/heartbeat").obj("state")!!["floor"])
    }

    @Test
    fun anotherClientsTalkArrivesAsIncomingTalkAndPlaysOut() {
        joinOps()
        bob.join("ch-ops")
        // awaitEvent subscribes before requestFloor runs, so the PttIncoming event cannot slip
        // past.
        val event = awaitEvent<AppRealtimeEvent.PttIncoming> { bob.requestFloor("ch-ops") }
        assertEquals("Bob · 1002", event.speakerName)
        awaitState { it.floorOwnerSessionId == bob.sessionId }
        // 25 frames of 20 ms are about 500 ms of tone.
        bob.sendTone("ch-ops", frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
    }

    @Test
    fun theStandbyGroupIsHeardWhileADirectChannelIsSelected() {
        joinOps()
        val directId = createDirectChannelWithBob()
        runBlocking {
            // Outgoing talk goes to the direct channel with ch-ops as its return channel, while
            // ch-ops stays the standby receive channel.
            runtime.selectOutboundDirectChannel(directId, returnChannelId = "ch-ops")
            runtime.setStandbyReceiveChannel("ch-ops")
        }
        awaitState { it.selectedChannelId == directId && it.joined }
        bob.join("ch-ops")
        bob.requestFloor("ch-ops")
        // Receiving on ch-ops while the direct channel is selected shows that standby listening
        // works.
        awaitState { it.listenerStatus == "receiving" }
        bob.sendTone("ch-ops", frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
    }

    @Test
    fun aReacquireCancelledInFlightIsNotCountedAsAFailure() {
        // Holding the backend lock across the launch keeps the reacquire request blocked inside
        // stubs.backend code, so it can be cancelled while in flight.
        val reacquire = synchronized(backend.lock) {
            // The stand-in holds the request while its lock is held here.
            GlobalScope.launch(Dispatchers.IO) { runtime.reacquireRuntimeAssignmentForConnect("test") }.also { job ->
                await("request held", { Thread.getAllStackTraces() }) { threads ->
                    threads.any { (thread, stack) -> thread.state == Thread.State.BLOCKED && stack.any { it.className.startsWith("stubs.backend.") } }
                }
                // Cancelled while the lock is still held, so the request never completes; the lock
                // is released when synchronized exits.
                job.cancel()
            }
        }
        // Joining after the lock is free lets the cancelled job finish unwinding before the
        // counter is read.
        runBlocking { reacquire.join() }
        // A cancelled reacquire must leave the failure count at zero.
        assertEquals(0, runtime.runtimeAssignmentReacquireFailureCount)
    }

    @Test
    fun aContactsDirectTalkArrivesAsADirectCallThatEndsWithTheFloor() {
        joinOps()
        val directId = createDirectChannelWithBob()
        // A floor request on the direct channel arrives as DirectPttIncoming whose return channel
        // is the channel selected before, ch-ops.
        val event = awaitEvent<AppRealtimeEvent.DirectPttIncoming> { bob.requestFloor(directId) }
        assertEquals("ch-ops", event.returnChannelId)
        awaitState { it.directCallActive && it.directCallChannelId == directId && it.directCallCallerName == "Bob · 1002" }
        bob.sendTone(directId, frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
        // Releasing the floor over HTTP must end the direct call and stop receiving.
        bob.post("/api/v1/ptt/channels/$directId/floor/release")
        awaitState { !it.directCallActive && it.listenerStatus != "receiving" }
    }

    @Test
    fun pressWhileAnotherHoldsTheFloorIsRefused() {
        joinOps()
        bob.join("ch-ops")
        bob.requestFloor("ch-ops")
        awaitState { it.floorOwnerSessionId == bob.sessionId }
        runtime.setTalking(true)
        // A refused press shows the receiving notice while the floor stays with the second client
        // and nothing is published.
        val state = awaitState { it.mediaNotice == RECEIVING_REMOTE_TALK_NOTICE }
        assertEquals(bob.sessionId, state.floorOwnerSessionId)
        assertTrue(!state.holdActive && state.publisherStatus == "idle")
    }

    @Test
    fun aDroppedSocketReconnectsAndRejoins() {
        val before = joinOps().connectionGeneration
        // Ends the user's realtime sockets from the server side; a higher connectionGeneration
        // proves a new connection rather than the old one.
        backend.dropRealtimeSockets("u-alice")
        awaitState { it.connectionGeneration > before && it.websocketStatus == "connected" && it.joined }
    }

    @Test
    fun withoutAReadySocketTheFloorIsTakenOverHttp() {
        joinOps()
        // The server ends the socket and the reconnect waits: the press goes over HTTP meanwhile.
        backend.dropRealtimeSockets("u-alice")
        // Waits for the disconnected state before pressing, so the press happens while no socket
        // is ready.
        awaitState { it.websocketStatus == "disconnected" }
        runtime.setTalking(true)
        awaitState { it.floorOwnerSessionId == alice.sessionId }
        // The latest floor_response telemetry event records which transport carried the request;
        // here it must be http.
        val response = await("floor response", { backend.telemetryEvents.lastOrNull { it.str("event_name") == "client.publisher.floor_response" } }) { it != null }
        assertEquals("http", response!!.obj("payload")!!.str("transport"))
        runtime.setTalking(false)
        awaitState { it.floorOpen && !it.holdActive }
    }

    @Test
    fun aPressDuringAPhoneCallIsRefused() {
        joinOps()
        // Reports an off-hook phone call, which moves the socket status to phone_call.
        runtime.handlePhoneCallInterruption(AndroidPhoneCallInterruptionEvent(active = true, reason = "test", state = "OFFHOOK"))
        awaitState { it.websocketStatus == "phone_call" }
        runtime.setTalking(true)
        // A press during the call only yields the notice: the floor stays open and no hold is set.
        val state = awaitState { it.mediaNotice.startsWith("System phone call active") }
        assertTrue(!state.holdActive && state.floorOpen)
    }

    @Test
    fun anExpiredSessionStopsTheRuntimeWithASignInNotice() {
        joinOps()
        // Only the rejoin started by recoverAfterExternalInterruption meets the expired sessions.
        backend.expireSessions()
        // The rejoin after an interruption is refused with 401.
        runtime.recoverAfterExternalInterruption("test")
        awaitState { it.mediaNotice == context.getString(R.string.error_sign_in_required) && it.websocketStatus == "disconnected" }
        // The comparison is true only if the session is still present with authenticated false, so
        // it is marked rather than cleared to null.
        assertTrue(runtime.authSession?.authenticated == false)
    }

    private fun createDirectChannelWithBob(): String = runBlocking {
        // Creates a direct PTT channel with the second user through the runtime's API; requireData
        // decodes the response with the runtime's json, and the channel id is returned.
        runtime.api.createDirectPttChannel(CreateDirectPttChannelRequestDto("u-bob")).requireData(runtime.json).state.channel.id
    }

    /** The first app event of type [T] after [trigger] runs. */
    private inline fun <reified T : AppRealtimeEvent> awaitEvent(crossinline trigger: () -> Unit): T = runBlocking {
        // The test fails after 10 seconds if no matching event arrives.
        withTimeout(10_000) {
            // UNDISPATCHED runs the collector until its first suspension, so it is already
            // collecting when trigger runs.
            val event = async(start = CoroutineStart.UNDISPATCHED) { runtime.appRealtimeEvents.first { it is T } }
            trigger()
            // The cast holds because first returns only an event that matched is T.
            event.await() as T
        }
    }

    /**
     * Polls the runtime's terminal state and returns the first state that satisfies condition.
     */
    private fun awaitState(condition: (PTTTerminalState) -> Boolean): PTTTerminalState =
        await("terminal state", { runtime.terminalState.value }, condition)
}

/** The frames of Alice's talk that reached this client. */
private val StandInClient.frames get() = messages.filter { it.str("kind") == "ptt_audio_frame" }.map { it.obj("ptt_audio_frame")!! }

private fun StandInClient.join(channelId: String) = post("/api/v1/ptt/channels/$channelId/join")

/** Takes the floor over the realtime socket, as the other user's app does. */
private fun StandInClient.requestFloor(channelId: String) {
    // Sends floor_request as a ptt_command over this client's socket; sendTone reuses the same
    // attempt id for its frames.
    socket!!.send("""{"kind":"ptt_command","ptt_command":{"request_id":"peer-floor","action":"floor_request","channel_id":"$channelId","attempt_id":"peer-attempt"}}""")
    // Reads the first ptt_command_result this client has received, however many commands it has
    // sent.
    val result = await("floor answer", { messages.firstOrNull { it.str("kind") == "ptt_command_result" } }) { it != null }!!.obj("ptt_command_result")!!
    // A refused request fails the test with the whole result in the message.
    check(result.str("success") == "true") { "floor refused: $result" }
}

/** Sends [frames] 20 ms Opus frames of a 440 Hz tone, encoded by the app's own encoder. */
private fun StandInClient.sendTone(channelId: String, frames: Int) {
    // A new encoder for each call, so each tone starts from fresh encoder state.
    val encoder = NativeOpusEncoder()
    repeat(frames) { index ->
        val pcm = ByteArray(1920)
        // 960 samples at 48 kHz are 20 ms; each sample is stored as 16-bit little-endian PCM,
        // hence 1920 bytes.
        for (sample in 0 until 960) {
            // The phase runs on across frames through index * 960 + sample, so frames join without
            // a break; amplitude 8000 fits a 16-bit sample.
            val value = (8000 * sin(2 * Math.PI * 440 * (index * 960 + sample) / 48_000.0)).toInt()
            pcm[sample * 2] = value.toByte()
            pcm[sample * 2 + 1] = (value shr 8).toByte()
        }
        // The timestamp grows by 20 000 for each 20 ms frame; each packet the encoder returns goes
        // out as one ptt_audio_frame with a base64 payload.
        encoder.encode(pcm, pcm.size, index * 20_000L).forEach { packet ->
            socket!!.send(
                """{"kind":"ptt_audio_frame","ptt_audio_frame":{"channel_id":"$channelId","attempt_id":"peer-attempt",""" +
                    """"sequence":$index,"codec":"opus","sample_rate_hz":48000,"channels":1,"frame_duration_ms":20,""" +
                    """"payload":"${Base64.getEncoder().encodeToString(packet)}"}}""",
            )
        }
        // Paces frames at about real time.
        Thread.sleep(20)
    }
}
