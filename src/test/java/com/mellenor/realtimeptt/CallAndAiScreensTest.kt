/*
 * Drives direct PTT, voice calls and AI chat through the screens with UiDriver, while Bob or Carol
 * act as second clients against the same backend. Each test signs Alice in through signedIn and
 * works the screens by visible text. Server-side results such as the floor owner, active sessions
 * or active calls are polled with awaitThat until they hold.
 */
package com.mellenor.realtimeptt

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.obj
import stubs.backend.str

/** Jobs 10, 11 and 12 from the screens: direct PTT with a contact, an incoming call on the call panel, a call to an offline contact, the AI chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CallAndAiScreensTest {
    @Test
    fun directPttFromAContactTakesTheDirectFloorAndClosesBackToTheGroup() {
        val app = ApplicationProvider.getApplicationContext<PTTApplication>()
        // Only this test transmits, so only it grants RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        UiDriver().use { ui ->
            signedIn(ui)
            // Operations is joined first, so closing the direct conversation has a group to return
            // to, checked at the end.
            ui.click("Operations")
            ui.await("Hold to talk", 20_000)
            ui.click("Contacts")
            ui.await("Carol (field)", 20_000)
            ui.click("Direct PTT")
            val carol = StandInClient(ui.backend, "carol@example.com", "carol-pass")
            // Carol asks for the direct channel with u-alice to learn its id; the test relies on
            // the server returning the channel Alice's Direct PTT opened.
            val channelId = carol.post("/api/v1/ptt/channels/direct", """{"peer_user_id":"u-alice"}""").obj("state")!!.obj("channel")!!.str("id")
            // Re-reads the channel state on each call, so every poll sees fresh data.
            val state = { carol.get("/api/v1/ptt/channels/$channelId/state").obj("state")!! }
            ui.awaitThat("alice on the direct channel") { (state()["active_sessions"] as JsonArray).any { it.jsonObject.str("user_id") == "u-alice" } }
            ui.await("Connected", 20_000)
            ui.hold("Hold to talk") {
                ui.awaitThat("alice holds the direct floor") { (state()["floor"] as? JsonObject)?.str("owner_user_id") == "u-alice" }
            }
            // Once released, the floor is no longer a JSON object, whether null or absent.
            ui.awaitThat("the floor released") { state()["floor"] !is JsonObject }
            ui.click("Back") // the conversation, then the contacts
            ui.click("Back")
            // Checked in the app's PTT runtime rather than on screen: ch-ops is selected again and
            // joined.
            ui.awaitThat("alice back on Operations") { app.appGraph.pttRuntime.terminalState.value.let { it.selectedChannelId == "ch-ops" && it.joined } }
        }
    }

    @Test
    fun incomingCallIsAnsweredAndHungUpFromTheCallPanel() {
        UiDriver().use { ui ->
            signedIn(ui)
            val bob = StandInClient(ui.backend, "bob@example.com", "bob-pass")
            // Alice can be called once her realtime socket is up.
            var callId = ""
            ui.awaitThat("bob's call placed") {
                // Retried until the reply carries a call id; a failed or empty reply gives "" and
                // awaitThat polls again.
                callId = bob.call("POST", "/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""")?.obj("call")?.str("id").orEmpty()
                callId.isNotEmpty()
            }
            ui.await("Incoming call", 20_000)
            ui.click("Answer")
            ui.await("In call", 20_000)
            val active = { (bob.get("/api/v1/voice-calls/active")["items"] as JsonArray).map { it.jsonObject } }
            // The call must be active at the server, not only on the panel.
            ui.awaitThat("the call active at the stand-in") { active().any { it.str("id") == callId && it.str("status") == "active" } }
            ui.click("Hang up")
            // A hung-up call leaves Bob's active list.
            ui.awaitThat("the call ended at the stand-in") { active().none { it.str("id") == callId } }
            ui.awaitThat("the call panel closed") { ui.texts().none { it == "In call" || it == "Hang up" } }
        }
    }

    @Test
    fun aCallToAnOfflineContactShowsWhyOnTheContactsScreen() {
        UiDriver().use { ui ->
            signedIn(ui)
            ui.click("Contacts")
            ui.await("Carol (field)", 20_000)
            // Only Alice is signed in here, so Carol is offline and the call is refused with its
            // reason on the contacts screen.
            ui.click("Voice call")
            ui.await("The other side is unavailable", 20_000)
        }
    }

    @Test
    fun aiChatMessageIsSentAndItsReplyShown() {
        UiDriver().use { ui ->
            signedIn(ui)
            ui.click("AI")
            ui.await("AI assistant", 20_000)
            ui.click("Chat")
            ui.await("No messages yet", 20_000)
            ui.type("Message to the assistant", "where is the depot?")
            ui.click("Send")
            // The reply repeats the message after "You said: "; the next wait checks that the sent
            // text shows too.
            ui.await("You said: where is the depot?", 20_000)
            ui.await("where is the depot?")
        }
    }

    /**
     * Launch, wait for the login screen, sign in as Alice and wait for home.
     */
    private fun signedIn(ui: UiDriver) {
        ui.launch()
        ui.await("Continue", 20_000)
        ui.signIn("alice@example.com", "alice-pass")
        ui.await("Operations", 20_000)
    }
}
