package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import kotlinx.serialization.json.JsonObject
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
    /**
     * Replaced in startBackend for each test.
     */
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()
    /**
     * Compared with the state's mediaStatus to tell whether the call's media is up; it is read
     * from resources, so it follows the app's string.
     */
    private val mediaActive get() = app.getString(R.string.voice_call_media_active)
    /**
     * Each peer made by peer() is added here, so that stopBackend closes its socket.
     */
    private val peers = mutableListOf<StandInClient>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        // Granted before alice() builds the view model, because the calls record audio.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        // Peer sockets close first, then the app stops, then the backend they both talk to.
        peers.forEach(StandInClient::close)
        stopApp()
        backend.close()
    }

    /** Alice in the app, signed in with her realtime socket up. */
    private fun alice(): PTTAppViewModel = app.newViewModel().apply {
        // Sign-in is tried only after bootstrapping finishes.
        await("bootstrap") { !it.bootstrapping }
        updateEmail("alice@example.com")
        updatePassword("alice-pass")
        signIn()
        // Both authentication and a connected realtime socket are awaited, so that later call
        // events can reach Alice.
        await("signed in") { it.auth.authenticated && it.terminal.websocketStatus == "connected" }
    }

    /**
     * Waits until the contact list holds userId, then takes that contact from the state the wait
     * returned.
     */
    private fun PTTAppViewModel.contact(userId: String): ContactSummary =
        await("contact $userId") { state -> state.contacts.items.any { it.userId == userId } }.contacts.items.first { it.userId == userId }

    /** Another user, online on the realtime socket to hear the voice-call events. */
    private fun peer(email: String, password: String) = StandInClient(backend, email, password).online().also { peers += it }

    /** The call of the first event of [type], as this peer got it. */
    private fun StandInClient.awaitEvent(type: String): JsonObject =
        await("$type at peer", { messages.mapNotNull { it.obj("voice_call_event") }.firstOrNull { it.str("type") == type } }) { it != null }!!
            .obj("call")!!

    @Test
    fun directCallRingsIsAnsweredTurnsActiveOnBothAndEndsOnHangUp() {
        val vm = alice()
        val bob = peer("bob@example.com", "bob-pass")
        // The call id comes from Bob's ringing event, and Alice's state must then show that same
        // call as current.
        vm.startDirectVoiceCall(vm.contact("u-bob"))
        val callId = bob.awaitEvent("voice_call.ringing").str("id")
        vm.await("calling") { it.voiceCalls.currentCallId == callId }

        bob.post("/api/v1/voice-calls/$callId/answer")
        // Media active on Alice's side and an answered event with status active at Bob show that
        // both ends see the call as active.
        val active = vm.await("media") { it.voiceCalls.mediaStatus == mediaActive }
        assertEquals(listOf("active"), active.voiceCalls.activeCalls.map { it.status })
        assertEquals("active", bob.awaitEvent("voice_call.answered").str("status"))

        vm.hangupVoiceCall(callId)
        // Ending needs both an empty call list and a cleared mediaStatus.
        vm.await("ended") { it.voiceCalls.activeCalls.isEmpty() && it.voiceCalls.mediaStatus.isEmpty() }
        // The end reason Bob receives records that Alice hung up.
        assertEquals("hangup", bob.awaitEvent("voice_call.ended").str("end_reason"))
    }

    @Test
    fun declinedCallEndsForTheCaller() {
        val vm = alice()
        val bob = peer("bob@example.com", "bob-pass")
        vm.startDirectVoiceCall(vm.contact("u-bob"))
        val callId = bob.awaitEvent("voice_call.ringing").str("id")
        vm.await("calling") { it.voiceCalls.currentCallId == callId }

        // After Bob declines, the caller's current call id and media status both go back to empty
        // strings.
        bob.post("/api/v1/voice-calls/$callId/decline")
        val ended = vm.await("ended") { it.voiceCalls.activeCalls.isEmpty() }
        assertEquals("", ended.voiceCalls.currentCallId)
        assertEquals("", ended.voiceCalls.mediaStatus)
    }

    @Test
    fun groupCallRingsItsMembers() {
        val vm = alice()
        val callees = listOf(peer("bob@example.com", "bob-pass"), peer("carol@example.com", "carol-pass"))
        vm.startGroupVoiceCall(listOf(vm.contact("u-bob"), vm.contact("u-carol")))
        // Both callees must ring for one and the same call: distinct().single() fails if the ids
        // differ.
        val callId = callees.map { it.awaitEvent("voice_call.ringing").str("id") }.distinct().single()

        val call = vm.await("group call") { it.voiceCalls.currentCallId == callId }.voiceCalls.activeCalls.single()
        assertEquals("group", call.callMode)
        // The caller counts as answered from the start, while each callee is still ringing.
        assertEquals(mapOf("u-alice" to "answered", "u-bob" to "ringing", "u-carol" to "ringing"), call.participants.associate { it.userId to it.status })
    }

    @Test
    fun pttIsPausedDuringACallAndResumesAfter() {
        val vm = alice()
        // Alice joins a talkgroup first, so the test can show that PTT comes back after the call.
        vm.selectTalkgroup("ch-ops")
        vm.await("joined") { it.terminal.joined }
        val bob = peer("bob@example.com", "bob-pass")
        // Here Bob is the caller, placing the call by REST to u-alice.
        val callId = bob.post("/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""").obj("call")!!.str("id")
        vm.await("ringing") { it.voiceCalls.currentIncomingRingingCall("u-alice")?.id == callId }

        vm.answerVoiceCall(callId)
        val inCall = vm.await("media") { it.voiceCalls.mediaStatus == mediaActive }
        // The notice is matched as English text.
        assertEquals("Voice call active. PTT is paused until the call ends.", inCall.terminal.mediaNotice)

        bob.post("/api/v1/voice-calls/$callId/hangup")
        // Resuming needs the call gone, the notice cleared and the talkgroup joined.
        vm.await("resumed") { it.voiceCalls.activeCalls.isEmpty() && it.terminal.mediaNotice.isEmpty() && it.terminal.joined }
        // Pressing to talk after the call must win the floor for Alice's own session.
        vm.setTalking(true)
        vm.await("floor") { it.terminal.floorOwnerSessionId == it.auth.sessionId }
    }
}
