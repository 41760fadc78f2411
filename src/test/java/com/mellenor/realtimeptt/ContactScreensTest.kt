/*
 * Drives contacts, a direct conversation with Bob, voice messages and location messages through
 * the screens. Each result is checked at the backend through a second client signed in as Alice.
 * openConversationWithBob builds on openContacts, narrowing the list to Bob before opening the
 * message screen. Recording goes through SoundingMediaRecorder, which writes RECORDED to the
 * recorder's output file when stopped, so the uploaded size and the bytes played back from the
 * cache can be compared.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** Jobs 6–9 from the screens: contacts, a direct conversation, voice messages, a location on the map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ContactScreensTest.SoundingMediaRecorder::class])
class ContactScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun contactsAreListedSearchedAndAliasSaved() {
        UiDriver().use { ui ->
            openContacts(ui)
            ui.await("Carol (field)", 20_000)
            ui.await("Bob")
            // Lowercase "bob" still matches Bob and hides Carol.
            ui.type("Search contacts", "bob")
            ui.awaitThat("Carol filtered out") { ui.texts().none { "Carol (field)" in it } }
            ui.click("Edit alias")
            ui.type("Alias", "Bobby")
            ui.click("Save")
            ui.await("Bobby", 20_000)
            // The alias is read back from the server with query=bob, taking the first match.
            val bob = alice(ui).get("/api/v1/contacts?query=bob")["items"]!!.jsonArray.first().jsonObject
            assertEquals("Bobby", bob["alias"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun directConversationOpensAndSendsText() {
        UiDriver().use { ui ->
            openConversationWithBob(ui)
            ui.type("Message", "on my way")
            ui.click("Send")
            ui.await("on my way", 20_000)
            // The conversation holds exactly one message, the typed text.
            assertEquals(listOf("on my way"), bobMessages(ui).map { it["text"]!!.jsonPrimitive.content })
        }
    }

    @Test
    fun voiceMessageIsRecordedSentAndPlayed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media file reports a 60 s duration with no preparation delay, so playback lasts
        // long enough for Stop to show.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        UiDriver().use { ui ->
            openConversationWithBob(ui)
            ui.click("Voice")
            // The press lasts until "release to send" shows, so recording has started before
            // release.
            ui.hold("Hold to record, slide up to cancel") { ui.await("release to send") }
            ui.await("Voice message", 20_000)
            val voice = bobMessages(ui).single()["voice"]!!.jsonObject
            // The server stores exactly the 4,096 bytes the shadow wrote on stop.
            assertEquals(RECORDED.size, voice["size_bytes"]!!.jsonPrimitive.content.toInt())
            ui.click("Play")
            ui.await("Stop", 20_000)
            // The played file must match the recorded bytes exactly, so upload and download kept
            // the content.
            assertTrue(File(app.cacheDir, "voice-playback.m4a").readBytes().contentEquals(RECORDED))
        }
    }

    @Test
    fun locationMessageIsSentAndOpenedOnTheMap() {
        // The GPS fix the location message will carry.
        simulateGpsFix(39.908823, 116.397470)
        UiDriver().use { ui ->
            openConversationWithBob(ui)
            ui.click("Location")
            ui.click("Send my location")
            ui.click("Map")
            // The map shows the coordinates with six decimals.
            ui.await("39.908823, 116.397470", 20_000)
            val sent = bobMessages(ui).single()["location"]!!.jsonObject
            // A tolerance of 1e-6 matches the six decimals sent.
            assertEquals(39.908823, sent["latitude"]!!.jsonPrimitive.content.toDouble(), 1e-6)
        }
    }

    private fun openContacts(ui: UiDriver) {
        ui.launch()
        ui.await("Continue", 20_000)
        ui.signIn("alice@example.com", "alice-pass")
        ui.await("Contacts", 20_000)
        ui.click("Contacts")
    }

    private fun openConversationWithBob(ui: UiDriver) {
        openContacts(ui)
        ui.await("Bob", 20_000)
        ui.type("Search contacts", "bob")
        // Once Carol is gone, the Message button clicked next can only be Bob's.
        ui.awaitThat("Carol filtered out") { ui.texts().none { "Carol (field)" in it } }
        ui.click("Message")
        ui.await("Text", 20_000)
    }

    private fun bobMessages(ui: UiDriver): List<JsonObject> {
        val client = alice(ui)
        // Picks the direct conversation whose members JSON text contains u-bob; single() fails if
        // there are none or several.
        val conversation = client.get("/api/v1/conversations")["items"]!!.jsonArray.map { it.jsonObject }
            .single { c -> c["kind"]!!.jsonPrimitive.content == "direct" && c["members"].toString().contains("u-bob") }["id"]!!.jsonPrimitive.content
        return client.get("/api/v1/conversations/$conversation/messages")["items"]!!.jsonArray.map { it.jsonObject }
    }

    /** Alice's account read straight from the stand-in, as a second client. */
    private fun alice(ui: UiDriver) = StandInClient(ui.backend, "alice@example.com", "alice-pass")

    /** The microphone and its encoder: Robolectric's recorder writes no file, this one writes its sound when stopped. */
    @Implements(MediaRecorder::class)
    class SoundingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            // Written after super.stop() into the path the app gave the recorder, so the file is
            // complete when the app reads it.
            File(outputPath).writeBytes(RECORDED)
        }
    }

    private companion object {
        /**
         * Byte i is (i * 31) cut to 8 bits: byte 9 is 279 - 256 = 23.
         */
        val RECORDED = ByteArray(4_096) { (it * 31).toByte() }
    }
}
