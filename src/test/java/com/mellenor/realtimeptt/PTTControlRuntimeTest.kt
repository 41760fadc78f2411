package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.core.network.CreateDirectPttChannelRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import java.io.Closeable
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/**
 * The PTT control runtime against the stand-in backend: Alice runs the app's runtime, Bob is a
 * second client speaking the realtime protocol directly.
 */
@RunWith(RobolectricTestRunner::class)
class PTTControlRuntimeTest {
    private val backend = startStandInBackend()
    private val context = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph = context.appGraph
    private val runtime = graph.pttRuntime
    private lateinit var alice: AuthSessionState
    private lateinit var bob: Peer

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runBlocking { graph.authRepository.signIn("alice@example.com", "alice-pass") }
        bob = Peer(backend, "bob@example.com", "bob-pass")
    }

    @After
    fun tearDown() {
        bob.close()
        backend.close()
        System.clearProperty("realtimeptt.apiBaseUrl")
        System.clearProperty("realtimeptt.websocketUrl")
    }

    /** Alice's stored session is restored and bound as at app start, then she selects Operations. */
    private fun joinOps(): PTTTerminalState {
        alice = runBlocking { graph.ensureRuntimeReady() }!!
        runBlocking { runtime.selectChannel("ch-ops") }
        return awaitState { it.selectedChannelId == "ch-ops" && it.joined && it.websocketStatus == "connected" }
    }

    @Test
    fun selectingAChannelJoinsItOverTheEdgeSocketAndHeartbeatsAreAcked() {
        val state = joinOps()
        assertEquals("Operations", state.selectedChannelName)
        assertEquals("edge-local", runtime.activeRealtimeTarget?.nodeId)
        await { runtime.heartbeatGeneration > 0 && runtime.heartbeatFirstSuccessReportedGeneration == runtime.heartbeatGeneration }
        // Bob's view of the channel lists Alice's session as joined.
        bob.post("/api/v1/ptt/channels/ch-ops/join")
        val sessions = bob.post("/api/v1/ptt/channels/ch-ops/heartbeat").obj("state").getValue("active_sessions").toString()
        assertTrue(sessions.contains(alice.sessionId))
    }

    @Test
    fun talkTakesTheFloorSendsAudioAndReleaseFreesIt() {
        bob.join("ch-ops")
        joinOps()
        runtime.setTalking(true)
        awaitState { it.floorOwnerSessionId == alice.sessionId && it.publisherStatus == "talking" }
        await { bob.frames.size >= 3 }
        assertTrue(bob.frames.all { it.str("channel_id") == "ch-ops" && it.str("codec") == "opus" })

        runtime.setTalking(false)
        awaitState { it.floorOpen && it.publisherStatus == "idle" && !it.holdActive }
        assertNull(bob.post("/api/v1/ptt/channels/ch-ops/heartbeat").obj("state")["floor"])
    }

    @Test
    fun anotherClientsTalkArrivesAsIncomingTalkAndPlaysOut() {
        joinOps()
        bob.join("ch-ops")
        val event = awaitEvent<AppRealtimeEvent.PttIncoming> { bob.requestFloor("ch-ops") }
        assertEquals("Bob · 1002", event.speakerName)
        awaitState { it.floorOwnerSessionId == bob.sessionId }
        bob.sendTone("ch-ops", frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
    }

    @Test
    fun theStandbyGroupIsHeardWhileADirectChannelIsSelected() {
        joinOps()
        val directId = createDirectChannelWithBob()
        runBlocking {
            runtime.selectOutboundDirectChannel(directId, returnChannelId = "ch-ops")
            runtime.setStandbyReceiveChannel("ch-ops")
        }
        awaitState { it.selectedChannelId == directId && it.joined }
        bob.join("ch-ops")
        bob.requestFloor("ch-ops")
        awaitState { it.listenerStatus == "receiving" }
        bob.sendTone("ch-ops", frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
    }

    @Test
    fun aContactsDirectTalkArrivesAsADirectCallThatEndsWithTheFloor() {
        joinOps()
        val directId = createDirectChannelWithBob()
        val event = awaitEvent<AppRealtimeEvent.DirectPttIncoming> { bob.requestFloor(directId) }
        assertEquals("ch-ops", event.returnChannelId)
        awaitState { it.directCallActive && it.directCallChannelId == directId && it.directCallCallerName == "Bob · 1002" }
        bob.sendTone(directId, frames = 25)
        awaitState { it.audioLevel.active && it.audioLevel.direction == "playout" }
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
        val state = awaitState { it.mediaNotice == RECEIVING_REMOTE_TALK_NOTICE }
        assertEquals(bob.sessionId, state.floorOwnerSessionId)
        assertTrue(!state.holdActive && state.publisherStatus == "idle")
    }

    @Test
    fun aDroppedSocketReconnectsAndRejoins() {
        val before = joinOps().connectionGeneration
        backend.dropRealtimeSockets("u-alice")
        awaitState { it.connectionGeneration > before && it.websocketStatus == "connected" && it.joined }
    }

    @Test
    fun withoutAReadySocketTheFloorIsTakenOverHttp() {
        joinOps()
        // The server ends the socket and the reconnect waits: the press goes over HTTP meanwhile.
        backend.dropRealtimeSockets("u-alice")
        awaitState { it.websocketStatus == "disconnected" }
        runtime.setTalking(true)
        awaitState { it.floorOwnerSessionId == alice.sessionId }
        val response = awaitValue { backend.telemetryEvents.lastOrNull { it.str("event_name") == "client.publisher.floor_response" } }
        assertEquals("http", response.obj("payload").str("transport"))
        runtime.setTalking(false)
        awaitState { it.floorOpen && !it.holdActive }
    }

    @Test
    fun directPttToAContactAndBackToTheGroup() {
        joinOps()
        val directId = createDirectChannelWithBob()
        runBlocking { runtime.selectOutboundDirectChannel(directId, returnChannelId = "ch-ops") }
        awaitState { it.selectedChannelId == directId && it.selectedChannelMode == "direct" && it.joined }
        runtime.setTalking(true)
        awaitState { it.floorOwnerSessionId == alice.sessionId }
        runtime.setTalking(false)
        awaitState { it.floorOpen && it.publisherStatus == "idle" }

        assertTrue(runBlocking { runtime.restoreCurrentGroupAfterDirectPtt(directId) })
        awaitState { it.selectedChannelId == "ch-ops" && it.joined }
        // Once back in the group there is no direct context left to return from.
        assertTrue(!runBlocking { runtime.restoreCurrentGroupAfterDirectPtt(directId) })
    }

    @Test
    fun aPressDuringAPhoneCallIsRefused() {
        joinOps()
        runtime.handlePhoneCallInterruption(AndroidPhoneCallInterruptionEvent(active = true, reason = "test", state = "OFFHOOK"))
        awaitState { it.websocketStatus == "phone_call" }
        runtime.setTalking(true)
        val state = awaitState { it.mediaNotice.startsWith("System phone call active") }
        assertTrue(!state.holdActive && state.floorOpen)
    }

    @Test
    fun anExpiredSessionStopsTheRuntimeWithASignInNotice() {
        joinOps()
        backend.expireSessions()
        // The rejoin after an interruption is refused with 401.
        runtime.recoverAfterExternalInterruption("test")
        awaitState { it.mediaNotice == context.getString(R.string.error_sign_in_required) && it.websocketStatus == "disconnected" }
        assertTrue(runtime.authSession?.authenticated == false)
    }

    private fun createDirectChannelWithBob(): String = runBlocking {
        runtime.api.createDirectPttChannel(CreateDirectPttChannelRequestDto("u-bob")).requireData(runtime.json).state.channel.id
    }

    /** The first app event of type [T] after [trigger] runs. */
    private inline fun <reified T : AppRealtimeEvent> awaitEvent(crossinline trigger: () -> Unit): T = runBlocking {
        withTimeout(10_000) {
            val event = async(start = CoroutineStart.UNDISPATCHED) { runtime.appRealtimeEvents.first { it is T } }
            trigger()
            event.await() as T
        }
    }

    private fun awaitState(condition: (PTTTerminalState) -> Boolean): PTTTerminalState =
        awaitValue { runtime.terminalState.value.takeIf(condition) }

    private fun <T : Any> awaitValue(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out; terminal state ${runtime.terminalState.value}")
    }

    private fun await(condition: () -> Boolean) {
        awaitValue { true.takeIf { condition() } }
    }
}

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

private fun JsonObject.obj(key: String) = getValue(key).jsonObject

/** A second client: signs in over REST and speaks the realtime socket's protocol itself. */
private class Peer(private val backend: StubBackend, email: String, password: String) : Closeable {
    private val http = OkHttpClient()
    private val messages = CopyOnWriteArrayList<JsonObject>()
    private var token = ""
    val sessionId: String
    private val socket: WebSocket
    val frames: List<JsonObject> get() = messages.filter { it.str("kind") == "ptt_audio_frame" }.map { it.obj("ptt_audio_frame") }

    init {
        val login = post("/api/v1/auth/login", """{"email":"$email","password":"$password","device_name":"peer"}""")
        token = login.str("token")
        sessionId = login.obj("session").str("id")
        socket = http.newWebSocket(
            Request.Builder().url("${backend.websocketUrl}?access_token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages += Json.parseToJsonElement(text).jsonObject
                }
            },
        )
        awaitMessage { it.str("kind") == "ready" }
    }

    fun post(path: String, body: String = "{}"): JsonObject {
        val request = Request.Builder().url(backend.baseUrl + path)
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            return Json.parseToJsonElement(response.body!!.string()).jsonObject.let { it["data"]?.jsonObject ?: it }
        }
    }

    fun join(channelId: String) {
        post("/api/v1/ptt/channels/$channelId/join")
    }

    fun requestFloor(channelId: String) {
        socket.send("""{"kind":"ptt_command","ptt_command":{"request_id":"peer-floor","action":"floor_request","channel_id":"$channelId","attempt_id":"peer-attempt"}}""")
        val result = awaitMessage { it.str("kind") == "ptt_command_result" }.obj("ptt_command_result")
        check(result.str("success") == "true") { "floor refused: $result" }
    }

    /** Sends [frames] 20 ms Opus frames of a 440 Hz tone, encoded by the app's own encoder. */
    fun sendTone(channelId: String, frames: Int) {
        val encoder = NativeOpusEncoder()
        repeat(frames) { index ->
            val pcm = ByteArray(1920)
            for (sample in 0 until 960) {
                val value = (8000 * sin(2 * Math.PI * 440 * (index * 960 + sample) / 48_000.0)).toInt()
                pcm[sample * 2] = value.toByte()
                pcm[sample * 2 + 1] = (value shr 8).toByte()
            }
            encoder.encode(pcm, pcm.size, index * 20_000L).forEach { packet ->
                socket.send(
                    """{"kind":"ptt_audio_frame","ptt_audio_frame":{"channel_id":"$channelId","attempt_id":"peer-attempt",""" +
                        """"sequence":$index,"codec":"opus","sample_rate_hz":48000,"channels":1,"frame_duration_ms":20,""" +
                        """"payload":"${Base64.getEncoder().encodeToString(packet)}"}}""",
                )
            }
            Thread.sleep(20)
        }
    }

    private fun awaitMessage(match: (JsonObject) -> Boolean): JsonObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            messages.firstOrNull(match)?.let { messages.remove(it); return it }
            Thread.sleep(10)
        }
        throw AssertionError("peer got no matching message; had ${messages.map { it.str("kind") }}")
    }

    override fun close() {
        socket.close(1000, null)
    }
}
