package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/** The screens' jobs through the view model, as the graph builds it, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class PTTAppViewModelTest {
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        backend.close()
    }

    private fun newViewModel(): PTTAppViewModel =
        PTTAppViewModel.factory(app.appGraph).create(PTTAppViewModel::class.java)

    private fun signedIn(email: String = "alice@example.com", password: String = "alice-pass"): PTTAppViewModel =
        newViewModel().apply {
            await("bootstrap") { !it.bootstrapping }
            updateEmail(email)
            updatePassword(password)
            signIn()
            await("roster") { it.auth.authenticated && it.roster.items.isNotEmpty() }
        }

    @Test
    fun wrongPasswordShowsTheErrorAndSignInLoadsTheTalkgroups() {
        val vm = newViewModel()
        vm.await("bootstrap") { !it.bootstrapping }
        vm.updateEmail("alice@example.com")
        vm.updatePassword("wrong")
        vm.signIn()
        val failed = vm.await("error") { !it.signingIn && it.errorMessage.isNotBlank() }
        assertEquals(app.getString(R.string.login_invalid_credentials), failed.errorMessage)
        assertFalse(failed.auth.authenticated)

        vm.clearError()
        vm.updatePassword("alice-pass")
        vm.signIn()
        val state = vm.await("roster") { it.auth.authenticated && it.roster.items.isNotEmpty() }
        assertEquals("alice@example.com", state.auth.email)
        assertEquals("", state.errorMessage)
        assertEquals(listOf("ch-ops"), state.roster.items.map { it.id })
    }

    @Test
    fun selectingATalkgroupAndTalkingUpdateTheTerminal() {
        val vm = signedIn()
        vm.selectTalkgroup("ch-ops")
        vm.await("joined") { it.terminal.selectedChannelId == "ch-ops" && it.terminal.joined }
        vm.setTalking(true)
        val talking = vm.await("floor") { it.terminal.floorOwnerSessionId == it.auth.sessionId }
        assertFalse(talking.terminal.floorOpen)
        vm.setTalking(false)
        vm.await("released") { it.terminal.floorOpen }
    }

    @Test
    fun sentMessageShowsInTheOpenConversation() {
        val vm = signedIn()
        val carol = vm.await("contacts") { state -> state.contacts.items.any { it.userId == "u-carol" } }
            .contacts.items.first { it.userId == "u-carol" }
        vm.openDirectConversation(carol)
        vm.await("conversation") { it.directConversation.conversation != null && !it.directConversation.loading }
        vm.updateDirectMessageDraft("  on my way ")
        vm.sendDirectTextMessage()
        val sent = vm.await("message") { state -> state.directConversation.messages.any { it.text == "on my way" } }
        assertEquals("", sent.directConversation.draft)
        assertEquals("Carol (field)", sent.directConversation.contactTitle)
    }

    /** Another user's client, calling the stand-in directly. */
    private inner class OtherUser(email: String, password: String) {
        private val http = OkHttpClient()
        private var token = ""

        init {
            token = call("POST", "/api/v1/auth/login", """{"email":"$email","password":"$password"}""")["token"]!!.jsonPrimitive.content
        }

        fun call(method: String, path: String, body: String): JsonObject {
            val request = Request.Builder()
                .url(backend.baseUrl + path)
                .header("Authorization", "Bearer $token")
                .method(method, body.toRequestBody("application/json".toMediaType()))
                .build()
            return http.newCall(request).execute().use { response ->
                Json.parseToJsonElement(response.body!!.string()).jsonObject["data"]!!.jsonObject
            }
        }
    }

    @Test
    fun liveMessageShowsAsANoticeThenInTheOpenConversation() {
        val vm = signedIn()
        vm.await("realtime socket") { it.terminal.websocketStatus == "connected" }
        val bob = OtherUser("bob@example.com", "bob-pass")
        val conversationId = bob.call("POST", "/api/v1/conversations/direct", """{"peer_user_id":"u-alice"}""")
            .getValue("conversation").jsonObject.getValue("id").jsonPrimitive.content
        bob.call("POST", "/api/v1/conversations/$conversationId/messages", """{"text":"ping"}""")
        val notice = vm.await("notice") { it.homeRealtimeNotice.conversationId == conversationId }.homeRealtimeNotice
        assertEquals("ping", notice.text)

        vm.openHomeRealtimeNotice()
        vm.await("opened") { state -> state.directConversation.messages.any { it.text == "ping" } }
        bob.call("POST", "/api/v1/conversations/$conversationId/messages", """{"text":"second"}""")
        val open = vm.await("live message") { state -> state.directConversation.messages.any { it.text == "second" } }
        assertEquals(conversationId, open.directConversation.conversation?.id)
        assertEquals("", open.homeRealtimeNotice.conversationId)
    }

    @Test
    fun incomingCallRingsAndDeclineEndsIt() {
        val vm = signedIn()
        vm.await("realtime socket") { it.terminal.websocketStatus == "connected" }
        val bob = OtherUser("bob@example.com", "bob-pass")
        val callId = bob.call("POST", "/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""")
            .getValue("call").jsonObject.getValue("id").jsonPrimitive.content
        val ringing = vm.await("ringing") { it.voiceCalls.currentIncomingRingingCall("u-alice")?.id == callId }
        assertEquals(1, ringing.voiceCalls.activeCalls.size)

        vm.declineVoiceCall(callId)
        val declined = vm.await("declined") { it.voiceCalls.activeCalls.isEmpty() && !it.voiceCalls.actionInProgress }
        assertEquals("", declined.voiceCalls.errorMessage)
    }

    @Test
    fun settingsChangeIsReadBackByANewViewModel() {
        val vm = newViewModel()
        vm.await("bootstrap") { !it.bootstrapping }
        vm.updatePressCueEnabled(true)
        vm.updateOverlayMode(PTTOverlayMode.PTT_ONLY_VERTICAL)
        val store = app.appGraph.sessionStore
        vm.await("saved") {
            store.currentAudioCueSettings().playPressCue &&
                store.overlaySettingsFlow().value.mode == PTTOverlayMode.PTT_ONLY_VERTICAL
        }

        val next = newViewModel().await("bootstrap") { !it.bootstrapping }
        assertTrue(next.settings.audioCueSettings.playPressCue)
        assertFalse(next.settings.audioCueSettings.playReleaseCue)
        assertEquals(PTTOverlayMode.PTT_ONLY_VERTICAL, next.settings.overlaySettings.mode)
    }
}
