package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend
import stubs.backend.obj
import stubs.backend.str

/** Voice calls through the view model as the graph builds it, against the stand-in backend and WebRTC stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val mediaActive get() = app.getString(R.string.voice_call_media_active)

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        backend.close()
    }

    /** Alice in the app, signed in with her realtime socket up. */
    private fun alice(): PTTAppViewModel = PTTAppViewModel.factory(app.appGraph).create(PTTAppViewModel::class.java).apply {
        await("bootstrap") { !it.bootstrapping }
        updateEmail("alice@example.com")
        updatePassword("alice-pass")
        signIn()
        await("signed in") { it.auth.authenticated && it.terminal.websocketStatus == "connected" }
    }

    private fun PTTAppViewModel.contact(userId: String): ContactSummary =
        await("contact $userId") { state -> state.contacts.items.any { it.userId == userId } }.contacts.items.first { it.userId == userId }

    /** Another user's client: HTTP calls and the realtime socket's voice-call events; online once the socket is ready. */
    private inner class Peer(email: String, password: String) {
        private val http = OkHttpClient()
        private val messages = CopyOnWriteArrayList<JsonObject>()
        private var token = ""

        init {
            token = post("/api/v1/auth/login", """{"email":"$email","password":"$password"}""").str("token")
            http.newWebSocket(Request.Builder().url("${backend.websocketUrl}?access_token=$token").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages += Json.parseToJsonElement(text).jsonObject
                }
            })
            await("peer online", { messages.any { it.str("kind") == "ready" } }) { it }
        }

        fun post(path: String, body: String = "{}"): JsonObject {
            val request = Request.Builder().url(backend.baseUrl + path).header("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            return http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject.obj("data")!! }
        }

        /** The call of the first event of [type], as this peer got it. */
        fun awaitEvent(type: String): JsonObject =
            await("$type at peer", { messages.mapNotNull { it.obj("voice_call_event") }.firstOrNull { it.str("type") == type } }) { it != null }!!
                .obj("call")!!
    }

    @Test
    fun directCallRingsIsAnsweredTurnsActiveOnBothAndEndsOnHangUp() {
        val vm = alice()
        val bob = Peer("bob@example.com", "bob-pass")
        vm.startDirectVoiceCall(vm.contact("u-bob"))
        val callId = bob.awaitEvent("voice_call.ringing").str("id")
        vm.await("calling") { it.voiceCalls.currentCallId == callId }

        bob.post("/api/v1/voice-calls/$callId/answer")
        val active = vm.await("media") { it.voiceCalls.mediaStatus == mediaActive }
        assertEquals(listOf("active"), active.voiceCalls.activeCalls.map { it.status })
        assertEquals("active", bob.awaitEvent("voice_call.answered").str("status"))

        vm.hangupVoiceCall(callId)
        vm.await("ended") { it.voiceCalls.activeCalls.isEmpty() && it.voiceCalls.mediaStatus.isEmpty() }
        assertEquals("hangup", bob.awaitEvent("voice_call.ended").str("end_reason"))
    }

    @Test
    fun declinedCallEndsForTheCaller() {
        val vm = alice()
        val bob = Peer("bob@example.com", "bob-pass")
        vm.startDirectVoiceCall(vm.contact("u-bob"))
        val callId = bob.awaitEvent("voice_call.ringing").str("id")
        vm.await("calling") { it.voiceCalls.currentCallId == callId }

        bob.post("/api/v1/voice-calls/$callId/decline")
        val ended = vm.await("ended") { it.voiceCalls.activeCalls.isEmpty() }
        assertEquals("", ended.voiceCalls.currentCallId)
        assertEquals("", ended.voiceCalls.mediaStatus)
    }

    @Test
    fun groupCallRingsItsMembers() {
        val vm = alice()
        val peers = listOf(Peer("bob@example.com", "bob-pass"), Peer("carol@example.com", "carol-pass"))
        vm.startGroupVoiceCall(listOf(vm.contact("u-bob"), vm.contact("u-carol")))
        val callId = peers.map { it.awaitEvent("voice_call.ringing").str("id") }.distinct().single()

        val call = vm.await("group call") { it.voiceCalls.currentCallId == callId }.voiceCalls.activeCalls.single()
        assertEquals("group", call.callMode)
        assertEquals(mapOf("u-alice" to "answered", "u-bob" to "ringing", "u-carol" to "ringing"), call.participants.associate { it.userId to it.status })
    }

    @Test
    fun pttIsPausedDuringACallAndResumesAfter() {
        val vm = alice()
        vm.selectTalkgroup("ch-ops")
        vm.await("joined") { it.terminal.joined }
        val bob = Peer("bob@example.com", "bob-pass")
        val callId = bob.post("/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""").obj("call")!!.str("id")
        vm.await("ringing") { it.voiceCalls.currentIncomingRingingCall("u-alice")?.id == callId }

        vm.answerVoiceCall(callId)
        val inCall = vm.await("media") { it.voiceCalls.mediaStatus == mediaActive }
        assertEquals("Voice call active. PTT is paused until the call ends.", inCall.terminal.mediaNotice)

        bob.post("/api/v1/voice-calls/$callId/hangup")
        vm.await("resumed") { it.voiceCalls.activeCalls.isEmpty() && it.terminal.mediaNotice.isEmpty() && it.terminal.joined }
        vm.setTalking(true)
        vm.await("floor") { it.terminal.floorOwnerSessionId == it.auth.sessionId }
    }
}
