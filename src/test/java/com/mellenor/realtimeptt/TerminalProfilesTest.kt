/*
 * Robolectric tests of how a terminal profile is picked and used: the catalogue rule applied on a
 * compact screen and then overridden by an H58 match, the application reading Build identifiers
 * when it starts again, catalogue parsing that falls back when an action is not allowlisted,
 * vendor broadcasts matched to PTT phases and SOS, the hardware key gate's long-press threshold
 * and watchdog, and audio tuning by capability profile. The tests set ShadowBuild identifiers
 * first and only then resolve or restart the app, so that order matters.
 */
package com.mellenor.realtimeptt

import android.content.Intent
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class TerminalProfilesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The qualifiers give Robolectric a 320 by 470 dp screen, and that screen is what lets the
     * catalogue's compact-screen rule apply here.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun catalogueProfileIsAppliedAfterTheH58MatchAndBeforeBuiltIns() {
        // Loads the packaged catalogue into the registry first, so the resolve below can show the
        // key that the catalogue rule adds.
        TerminalCompatibilityRegistry.initialize(context)
        val resolved = TerminalProductProfileResolver.resolve()
        // The catalogue's direct PTT rule adds MOVE_HOME on a compact screen; the built-in profile has no such key.
        assertEquals("standard_android", resolved.id)
        assertTrue(KeyEvent.KEYCODE_MOVE_HOME in resolved.keys.pttKeyCodes)
        assertFalse(KeyEvent.KEYCODE_MOVE_HOME in TerminalProductProfiles.standardAndroid.keys.pttKeyCodes)

        // With the H58 identifiers set, the resolver returns the built-in H58 instance itself
        // (assertSame), even though the catalogue rule applied a moment before.
        ShadowBuild.setManufacturer("WOTO")
        ShadowBuild.setModel("H58 by woto.cn")
        assertSame(TerminalProductProfiles.anetcallH58, TerminalProductProfileResolver.resolve())
    }

    @Test
    fun applicationStartedOnAKnownTerminalTakesItsProfileFromThePackagedCatalogue() {
        ShadowBuild.setManufacturer("TYD")
        ShadowBuild.setModel("L283")
        // Robolectric created the application before these Build identifiers were set; starting it again reads them.
        val app = (context as PTTApplication).apply { onCreate() }
        // This uses assertEquals, not assertSame, so a profile equal to the built-in A7 passes
        // even if the catalogue builds a new instance.
        assertEquals(TerminalProductProfiles.anetcallA7, app.appGraph.terminalProductProfile)
    }

    @Test
    fun badCatalogueFallsBackToTheBuiltInCatalogue() {
        // Reads the packaged raw catalogue text, so the same content can be parsed as it is and
        // again with one action swapped.
        val raw = context.resources.openRawResource(R.raw.terminal_compatibility_profiles).bufferedReader().use { it.readText() }
        assertEquals("packaged", TerminalCompatibilityCatalogParser.parseOrFallback(raw).source)

        // Swapping the standard PTT-down action for one outside the allowlist rejects the whole
        // catalogue: the source becomes fallback, the error names the cause, and the catalogue
        // equals the safe built-in one.
        val result = TerminalCompatibilityCatalogParser.parseOrFallback(
            raw.replace("android.intent.action.PTT.down", "com.example.PTT.down"),
        )
        assertEquals("fallback", result.source)
        assertTrue(result.errorMessage.contains("non-allowlisted"))
        assertEquals(TerminalCompatibilityCatalog.safeFallback(), result.catalog)
    }

    @Test
    fun vendorBroadcastMapsToPttDownAndUpAndSos() {
        // Builds the vendor broadcast with key code and action extras; 0 and 1 stand for down and
        // up, as the asserts below show.
        fun meig(keyCode: Int, keyAction: Int) = Intent("com.meigsmart.meigkey.accessibility.onkeyevent")
            .putExtra("keycode", keyCode)
            .putExtra("action", keyAction)

        // Key code 142 with action 0 gives a PTT down, whose source action is the broadcast action
        // with .ptt.down appended.
        val down = PTTHardwareIntentActions.match(meig(142, 0))!!
        assertEquals(PTTHardwarePhase.DOWN, down.pttPhase)
        assertEquals("com.meigsmart.meigkey.accessibility.onkeyevent.ptt.down", down.sourceAction)
        assertEquals(PTTHardwarePhase.UP, PTTHardwareIntentActions.match(meig(142, 1))!!.pttPhase)
        // Key code 132 is matched as SOS rather than as a PTT phase.
        assertTrue(PTTHardwareIntentActions.match(meig(132, 0))!!.isSos)
        // The plain PTT up action is matched with no extras.
        assertEquals(PTTHardwarePhase.UP, PTTHardwareIntentActions.match(Intent("android.intent.action.PTT.up"))!!.pttPhase)
    }

    @Test
    fun keyGateWaitsForTheLongPressThresholdAndReleasesOnItsWatchdog() {
        val events = mutableListOf<Pair<PTTHardwarePhase, String>>()
        val gate = DirectHardwarePttKeyGate("test", Handler(Looper.getMainLooper())) { phase, source -> events += phase to source }
        val profile = TerminalProductProfiles.anetcallOWW235
        val looper = shadowOf(Looper.getMainLooper())
        // Key code 131 is the key this test presses against the OWW235 profile.
        fun key(action: Int) = gate.handleKeyEvent(profile, KeyEvent(action, 131), "key")

        // A key the profile doesn't list is not handled, so handleKeyEvent returns false.
        assertFalse(gate.handleKeyEvent(profile, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), "key"))
        // Released after 300 ms, the press is under the threshold: nothing reaches the callback,
        // even a second later.
        key(KeyEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(300))
        key(KeyEvent.ACTION_UP)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<Pair<PTTHardwarePhase, String>>(), events)

        // Held for 500 ms, the press passes the threshold and DOWN is reported with the given
        // source, so the threshold lies between 300 and 500 ms.
        key(KeyEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf(PTTHardwarePhase.DOWN to "key"), events)
        // After 45 s held, the watchdog has already sent UP with source key:watchdog, and the late
        // ACTION_UP adds no second UP.
        looper.idleFor(Duration.ofSeconds(45))
        key(KeyEvent.ACTION_UP)
        assertEquals(listOf(PTTHardwarePhase.DOWN to "key", PTTHardwarePhase.UP to "key:watchdog"), events)
    }

    @Test
    fun capabilityProfileTunesAudioForAKnownTerminalAndFallsBackOtherwise() {
        // PNC560 gets tuned audio: the voice-communication capture source, its own capture gains
        // and a playout maximum gain of 1.6.
        val pnc560 = DeviceCapabilityProfileResolver.resolve(TerminalProductProfiles.pnc560)
        assertEquals("PNC560", pnc560.id)
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, pnc560.captureAudioSource)
        assertEquals(NativeAudioGainProfile(0.75f, 0.75f, 4500, 250), pnc560.captureAudioGainProfile)
        assertEquals(1.6f, pnc560.playoutAudioGainProfile.maxGain)

        // The standard Android profile resolves to modern_default, with the plain MIC source and
        // the default capture gain profile.
        val fallback = DeviceCapabilityProfileResolver.resolve(TerminalProductProfiles.standardAndroid)
        assertEquals("modern_default", fallback.id)
        assertEquals(MediaRecorder.AudioSource.MIC, fallback.captureAudioSource)
        assertEquals(NativeAudioQualityProfile.DEFAULT_CAPTURE_GAIN_PROFILE, fallback.captureAudioGainProfile)
    }
}
