package com.mellenor.realtimeptt

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's screens driven as a user would: sign in, talk and listen, a phone call's notice, settings, language and SOS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppScreensTest {
    private val app = ApplicationProvider.getApplicationContext<PTTApplication>()

    /** Alice signed in from the login screen, on home with the talkgroups. */
    private fun UiDriver.alice(): UiDriver {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        await("Continue", 20_000)
        signIn("alice@example.com", "alice-pass")
        await("Operations", 20_000)
        return this
    }

    /** Alice on home with Operations selected and joined. */
    private fun UiDriver.aliceOnOperations(): UiDriver {
        alice().click("Operations")
        await(app.getString(R.string.home_hold_to_talk), 20_000)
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
            val bob = Member(ui, "bob@example.com", "bob-pass")
            ui.hold(app.getString(R.string.home_hold_to_talk)) {
                ui.await(app.getString(R.string.home_talking), 20_000)
                assertEquals("u-alice", bob.floorOwner())
            }
            bob.post("/api/v1/ptt/channels/ch-ops/join")
            ui.awaitTrue { bob.floorOwner() == "" }
            bob.post("/api/v1/ptt/channels/ch-ops/floor/request")
            ui.await(app.getString(R.string.home_talker_format, "Bob · 1002"), 20_000)
        }
    }

    @Test
    fun aSettingsToggleIsStored() {
        UiDriver().use { ui ->
            ui.alice()
            ui.click("Settings")
            val before = pumpingMainLooper { app.appGraph.sessionStore.readEmergencySosSettings() }.flashAlarmEnabled
            ui.toggle("Flash the torch")
            ui.awaitTrue { pumpingMainLooper { app.appGraph.sessionStore.readEmergencySosSettings() }.flashAlarmEnabled != before }
        }
    }

    @Test
    fun simplifiedChineseChangesTheTexts() {
        UiDriver().use { ui ->
            ui.alice()
            ui.click("Settings")
            ui.click("简体中文")
            ui.await("语言", 20_000)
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
            fun phoneState(state: String) =
                app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
            ui.await("System phone call active. PTT is paused until the call ends.", 20_000)
            phoneState(TelephonyManager.EXTRA_STATE_IDLE)
            ui.awaitTrue { ui.texts().none { "System phone call active" in it } }
        }
    }

    private fun UiDriver.awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(100)
        }
    }

    /** Another member of the talkgroup, acting over the stand-in's REST API. */
    private class Member(private val ui: UiDriver, email: String, password: String) {
        private val http = OkHttpClient()
        private val token = post("/api/v1/auth/login", """{"email":"$email","password":"$password","device_name":"peer"}""", "")
            .getValue("token").jsonPrimitive.content

        fun post(path: String, body: String = "{}", bearer: String = token): JsonObject {
            val request = Request.Builder().url(ui.backend.baseUrl + path).header("Authorization", "Bearer $bearer")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            http.newCall(request).execute().use { response ->
                return Json.parseToJsonElement(response.body!!.string()).jsonObject.let { it["data"]?.jsonObject ?: it }
            }
        }

        /** The user holding Operations' floor, or "". */
        fun floorOwner(): String {
            val request = Request.Builder().url(ui.backend.baseUrl + "/api/v1/ptt/channels/ch-ops/state").header("Authorization", "Bearer $token").build()
            val state = http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
            return (state["data"] ?: state).jsonObject.getValue("state").jsonObject["floor"]
                ?.let { (it as? JsonObject)?.get("owner_user_id")?.jsonPrimitive?.content }.orEmpty()
        }
    }
}
