/*
 * Drives the app's screens through UiDriver in a fixed phone-sized configuration, finding controls
 * by visible text and waiting for texts to appear. alice and aliceOnOperations build the common
 * start: permission granted, app launched, signed in, then Operations opened and joined. Some
 * tests also check results off the screen, through Bob as a second client or through the stored
 * settings.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.obj
import stubs.backend.str

/** The app's screens driven as a user would: sign in, talk and listen, a phone call's notice, settings, language and SOS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppScreensTest {
    private val app = ApplicationProvider.getApplicationContext<PTTApplication>()

    /** Alice signed in from the login screen, on home with the talkgroups. */
    private fun UiDriver.alice(): UiDriver {
        // Granted before launch, so the app can record when a turn starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        // Sign-in starts only once the login screen's Continue text shows.
        await("Continue", 20_000)
        signIn("alice@example.com", "alice-pass")
        await("Operations", 20_000)
        return this
    }

    /** Alice on home with Operations selected and joined. */
    private fun UiDriver.aliceOnOperations(): UiDriver {
        alice().click("Operations")
        await(app.getString(R.string.home_hold_to_talk), 20_000)
        // the screen PTT button takes a press once the channel is joined
        await(app.getString(R.string.home_connected), 20_000)
        return this
    }

    @Test
    fun signInShowsTheTalkgroupsAndAWrongPasswordItsError() {
        UiDriver().use { ui ->
            ui.launch()
            ui.await("Continue", 20_000)
            ui.signIn("alice@example.com", "wrong")
            ui.await("Wrong account or password", 20_000)
            ui.signIn("alice@example.com", "alice-pass")
            ui.await("Operations", 20_000)
            ui.await("Talkgroups")
        }
    }

    @Test
    fun theScreenButtonTalksAndAnotherMembersTalkShowsTheTalker() {
        UiDriver().use { ui ->
            ui.aliceOnOperations()
            val bob = StandInClient(ui.backend, "bob@example.com", "bob-pass")
            // Reads the ch-ops floor owner from Bob's side on each call; a missing floor or owner
            // gives "".
            val floorOwner = { bob.get("/api/v1/ptt/channels/ch-ops/state").obj("state")!!.obj("floor")?.str("owner_user_id").orEmpty() }
            // hold keeps the button pressed for the block; inside it Alice must be shown talking
            // and own the floor at the server.
            ui.hold(app.getString(R.string.home_hold_to_talk)) {
                ui.await(app.getString(R.string.home_talking), 20_000)
                assertEquals("u-alice", floorOwner())
            }
            // Bob joins ch-ops and the floor is waited free after Alice's release, before Bob asks
            // for it.
            bob.post("/api/v1/ptt/channels/ch-ops/join")
            ui.awaitThat("the floor released") { floorOwner() == "" }
            bob.post("/api/v1/ptt/channels/ch-ops/floor/request")
            // The talker line uses Bob's display name and login code as "Bob · 1002", the form
            // contactIdentityLabel builds.
            ui.await(app.getString(R.string.home_talker_format, "Bob · 1002"), 20_000)
        }
    }

    @Test
    fun aSettingsToggleIsStored() {
        UiDriver().use { ui ->
            ui.alice()
            ui.click("Settings")
            // The value is read before the toggle so the test holds whichever default the setting
            // has; pumpingMainLooper runs the read while the main looper is pumped.
            val before = pumpingMainLooper { app.appGraph.sessionStore.readEmergencySosSettings() }.flashAlarmEnabled
            ui.toggle("Flash the torch")
            // Polled with awaitThat because the stored value may change after the toggle returns.
            ui.awaitThat("the setting stored") { pumpingMainLooper { app.appGraph.sessionStore.readEmergencySosSettings() }.flashAlarmEnabled != before }
        }
    }

    @Test
    fun simplifiedChineseChangesTheTexts() {
        UiDriver().use { ui ->
            ui.alice()
            ui.click("Settings")
            ui.click("简体中文")
            ui.await("语言", 20_000)
            // The Chinese label shows and the English "Language" is gone.
            assertFalse(ui.texts().contains("Language"))
            // The choice is stored for the process: back to English for the next test.
            ui.click("English")
            ui.await("Language", 20_000)
        }
    }

    @Test
    fun theSosButtonShowsTheBanner() {
        UiDriver().use { ui ->
            ui.aliceOnOperations()
            ui.click("SOS")
            ui.await("Broadcasting SOS", 20_000)
        }
    }

    @Test
    fun aPhoneCallsNoticeShowsAndGoesWhenTheCallEnds() {
        UiDriver().use { ui ->
            ui.aliceOnOperations()
            // Sends the system phone-state broadcast with the given EXTRA_STATE.
            fun phoneState(state: String) =
                app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            // OFFHOOK marks a call in progress, which pauses PTT.
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
            ui.await("System phone call active. PTT is paused until the call ends.", 20_000)
            // IDLE ends the call, so the notice must disappear.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE)
            ui.awaitThat("the phone call's notice gone") { ui.texts().none { "System phone call active" in it } }
        }
    }
}
