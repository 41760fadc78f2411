/*
 * Drives view models from app.newViewModel through sign-in, remembered accounts, live messages,
 * incoming calls and settings, and checks the state they publish. Each test starts a fresh backend
 * in startBackend, and stopBackend stops the app before closing that backend. The signedIn helper
 * waits for bootstrapping to end before it fills the form, then waits for an authenticated state
 * with a non-empty roster, so callers start from a loaded session. Assertions poll through await
 * with a label until a predicate holds, either over view-model state or over the stored session
 * preferences.
 */
package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import java.security.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend
import stubs.backend.obj
import stubs.backend.str

/** The screens' jobs through the view model, as the graph builds it, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class PTTAppViewModelTest {
    /**
     * Recreated for each test by startBackend and closed in stopBackend.
     */
    private lateinit var backend: StubBackend
    /**
     * A getter, not a stored value, so each access asks ApplicationProvider for the current test's
     * application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        // Granted up front so checks for RECORD_AUDIO pass for the whole test.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        // The app is stopped before the backend closes, so nothing still running in the app calls
        // a closed server.
        stopApp()
        backend.close()
    }

    /**
     * Signs in through the login form; rememberAccount goes to the form, so callers can check both
     * the remembered and the forgotten path.
     */
    private fun signedIn(rememberAccount: Boolean = false): PTTAppViewModel =
        app.newViewModel().apply {
            // Bootstrap fills the form from stored account data, as the remembered-account test
            // shows, so edits are made only after it ends.
            await("bootstrap") { !it.bootstrapping }
            updateEmail("alice@example.com")
            updatePassword("alice-pass")
            updateRememberAccount(rememberAccount)
            signIn()
            // Requiring a non-empty roster as well as authentication means loading after sign-in
            // has reached the contacts.
            await("roster") { it.auth.authenticated && it.roster.items.isNotEmpty() }
        }

    @Test
    fun aRememberedAccountFillsTheNextFormWithItsPasswordStoredSealedAndAnotherKeepsNone() {
        // Keystore-backed sealing needs a provider under Robolectric; it is removed by the name
        // AndroidKeyStore in finally so no later test sees it.
        Security.addProvider(InMemoryAndroidKeyStore())
        try {
            // Reads a fresh snapshot of the session preferences; await uses it as its source and
            // polls until the store catches up.
            val stored = { runBlocking { app.sessionDataStore.data.first() } }

            // Signs in with remember on, then signs out; the remembered data must outlive the
            // sign-out.
            signedIn(rememberAccount = true).apply { signOut() }.await("signed out") { !it.auth.authenticated }
            val sealed = await("remembered", stored) { it[SessionStore.Keys.REMEMBERED_EMAIL] == "alice@example.com" }
            // The stored password must be present but must not contain the plain password, which
            // shows it is kept sealed.
            assertTrue(sealed[SessionStore.Keys.REMEMBERED_PASSWORD].orEmpty().let { it.isNotBlank() && "alice-pass" !in it })
            // A new view model fills its form from the remembered email and password, with the
            // remember box checked.
            val next = app.newViewModel().await("bootstrap") { !it.bootstrapping }
            assertEquals(LoginFormState("alice@example.com", "alice-pass", rememberAccount = true), next.loginForm)

            // Signing in again with remember off must clear both the stored email and the stored
            // password.
            signedIn(rememberAccount = false)
            val forgotten = await("forgotten", stored) { it[SessionStore.Keys.REMEMBER_ACCOUNT] == false }
            // The elvis chain yields null only when both keys are absent.
            assertNull(forgotten[SessionStore.Keys.REMEMBERED_EMAIL] ?: forgotten[SessionStore.Keys.REMEMBERED_PASSWORD])
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    @Test
    fun liveMessageShowsAsANoticeThenInTheOpenConversation() {
        val vm = signedIn()
        vm.await("realtime socket") { it.terminal.websocketStatus == "connected" }
        val bob = StandInClient(backend, "bob@example.com", "bob-pass")
        val conversationId = bob.post("/api/v1/conversations/direct", """{"peer_user_id":"u-alice"}""").obj("conversation")!!.str("id")
        bob.post("/api/v1/conversations/$conversationId/messages", """{"text":"ping"}""")
        val notice = vm.await("notice") { it.homeRealtimeNotice.conversationId == conversationId }.homeRealtimeNotice
        assertEquals("ping", notice.text)

        vm.openHomeRealtimeNotice()
        vm.await("opened") { state -> state.directConversation.messages.any { it.text == "ping" } }
        bob.post("/api/v1/conversations/$conversationId/messages", """{"text":"second"}""")
        val open = vm.await("live message") { state -> state.directConversation.messages.any { it.text == "second" } }
        assertEquals(conversationId, open.directConversation.conversation?.id)
        assertEquals("", open.homeRealtimeNotice.conversationId)
    }

    @Test
    fun incomingCallRingsAndDeclineEndsIt() {
        val vm = signedIn()
        vm.await("realtime socket") { it.terminal.websocketStatus == "connected" }
        val bob = StandInClient(backend, "bob@example.com", "bob-pass")
        val callId = bob.post("/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""").obj("call")!!.str("id")
        val ringing = vm.await("ringing") { it.voiceCalls.currentIncomingRingingCall("u-alice")?.id == callId }
        assertEquals(1, ringing.voiceCalls.activeCalls.size)

        vm.declineVoiceCall(callId)
        val declined = vm.await("declined") { it.voiceCalls.activeCalls.isEmpty() && !it.voiceCalls.actionInProgress }
        assertEquals("", declined.voiceCalls.errorMessage)
    }

    @Test
    fun settingsChangeIsReadBackByANewViewModel() {
        val vm = app.newViewModel()
        vm.await("bootstrap") { !it.bootstrapping }
        vm.updatePressCueEnabled(true)
        vm.updateOverlayMode(PTTOverlayMode.PTT_ONLY_VERTICAL)
        val store = app.appGraph.sessionStore
        vm.await("saved") {
            store.currentAudioCueSettings().playPressCue &&
                store.overlaySettingsFlow().value.mode == PTTOverlayMode.PTT_ONLY_VERTICAL
        }

        val next = app.newViewModel().await("bootstrap") { !it.bootstrapping }
        assertTrue(next.settings.audioCueSettings.playPressCue)
        assertFalse(next.settings.audioCueSettings.playReleaseCue)
        assertEquals(PTTOverlayMode.PTT_ONLY_VERTICAL, next.settings.overlaySettings.mode)
    }
}
