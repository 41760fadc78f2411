/*
 * Drives a terminal's indicator LEDs from push-to-talk state, using vendor broadcast intents,
 * sysfs brightness nodes or vendor strobe broadcasts, whichever the product profile supplies. A
 * PTTTerminalState is reduced to one TerminalIndicatorMode. apply(mode) then cancels any running
 * pattern and either sets colours directly or starts one of three self-reposting runnables on the
 * main-looper Handler. Those runnables read the shared active-pattern fields and stop by
 * themselves once stopBlink clears those fields. A repeated mode is ignored, so callers may call
 * apply on every state change.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import java.io.File

class TerminalIndicatorController(
    private val context: Context,
    private val profile: TerminalProductProfile,
) {
    /**
     * Every pattern step is posted to this main-looper handler, so steps run on the main thread,
     * and removeCallbacks here cancels any step still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * At most one of these three is set after apply, because stopBlink clears all of them before
     * applyMode starts a new pattern.
     */
    private var activeBlink: IndicatorBlink? = null
    private var activeSosBlink: IndicatorSosBlink? = null
    private var activeSosStrobe: TerminalIndicatorProfile? = null
    /**
     * This is the current on/off phase of the plain blink, which is reset to false so each blink
     * starts with its lit phase.
     */
    private var blinkOn = false
    private var lastMode: TerminalIndicatorMode? = null
    /**
     * These step counters grow without bound; the SOS counter is reduced modulo the pattern size
     * and the strobe counter is taken modulo 2.
     */
    private var sosStepIndex = 0
    private var sosStrobeStepIndex = 0

    /**
     * The first run after startBlink flips blinkOn to true and lights the colour. Each later run
     * toggles it, so OFFLINE shows red lit for 900 ms and then dark for 900 ms.
     */
    private val blinkRunnable = object : Runnable {
        override fun run() {
            val blink = activeBlink ?: return
            blinkOn = !blinkOn
            applyChannels(
                indicators = blink.indicators,
                red = blink.red && blinkOn,
                green = blink.green && blinkOn,
                blue = blink.blue && blinkOn,
            )
            handler.postDelayed(this, blink.intervalMs)
        }
    }

    private val sosRunnable = object : Runnable {
        override fun run() {
            val blink = activeSosBlink ?: return
            // There are 18 steps, so step 18 maps back to index 0. One full cycle lasts 5760 ms.
            val step = sosPattern[sosStepIndex % sosPattern.size]
            sosStepIndex += 1
            applyChannels(indicators = blink.indicators, red = step.on)
            handler.postDelayed(this, step.durationMs)
        }
    }

    /**
     * Each run sends one strobe step, which alternates red and blue, and then reposts itself every
     * 420 ms.
     */
    private val sosStrobeRunnable = object : Runnable {
        override fun run() {
            val indicators = activeSosStrobe ?: return
            applySosStrobeStep(indicators)
            handler.postDelayed(this, SOS_STROBE_INTERVAL_MS)
        }
    }

    fun apply(state: PTTTerminalState) {
        apply(modeFor(state))
    }

    /**
     * This does nothing at all when the profile has no way to drive LEDs. lastMode stays unset in
     * that case.
     */
    fun apply(mode: TerminalIndicatorMode) {
        if (
            !profile.indicators.supportsVendorLedBroadcasts &&
            !profile.indicators.supportsSysfsLedNodes &&
            !profile.indicators.supportsVendorStrobeBroadcasts()
        ) {
            return
        }
        // Skipping the same mode keeps a running blink from restarting and flickering when the
        // state updates but the mode stays the same.
        if (mode == lastMode) {
            return
        }
        // Cancel the old pattern before recording and applying the new one, so two runnables never
        // fight over the LEDs.
        stopBlink()
        lastMode = mode
        applyMode(mode, profile.indicators)
        Log.i(TAG, "Applied indicator mode=$mode profile=${profile.id}")
    }

    /**
     * Checks run in priority order. Holding PTT shows TRANSMITTING even while the websocket is
     * reconnecting, and a lost connection wins over remote playout. OFF and EMERGENCY are never
     * returned here; they are reached only through apply(mode).
     */
    private fun modeFor(state: PTTTerminalState): TerminalIndicatorMode {
        if (state.holdActive || state.publisherStatus in transmittingPublisherStates) {
            return TerminalIndicatorMode.TRANSMITTING
        }
        if (state.websocketStatus in reconnectingWebsocketStates) {
            return TerminalIndicatorMode.RECONNECTING
        }
        if (state.websocketStatus in offlineWebsocketStates) {
            return TerminalIndicatorMode.OFFLINE
        }
        if (!state.joined) {
            return TerminalIndicatorMode.OFFLINE
        }
        if (state.hasRemotePlayoutActivity()) {
            return TerminalIndicatorMode.RECEIVING
        }
        if (state.listenerStatus == "connected" || state.joined) {
            return TerminalIndicatorMode.READY
        }
        return TerminalIndicatorMode.OFFLINE
    }

    private fun applyMode(mode: TerminalIndicatorMode, indicators: TerminalIndicatorProfile) {
        when (mode) {
            TerminalIndicatorMode.OFF -> applyChannels(indicators = indicators)
            TerminalIndicatorMode.OFFLINE -> startBlink(
                IndicatorBlink(
                    indicators = indicators,
                    red = true,
                    intervalMs = RED_SLOW_BLINK_INTERVAL_MS,
                ),
            )
            TerminalIndicatorMode.RECONNECTING -> startBlink(
                IndicatorBlink(
                    indicators = indicators,
                    blue = true,
                    intervalMs = BLUE_FAST_BLINK_INTERVAL_MS,
                ),
            )
            TerminalIndicatorMode.TRANSMITTING -> applyChannels(indicators = indicators, red = true)
            TerminalIndicatorMode.RECEIVING -> applyChannels(indicators = indicators, green = true)
            TerminalIndicatorMode.READY -> startBlink(
                IndicatorBlink(
                    indicators = indicators,
                    blue = true,
                    intervalMs = BLUE_SLOW_BLINK_INTERVAL_MS,
                ),
            )
            TerminalIndicatorMode.EMERGENCY -> startSosBlink(indicators)
        }
    }

    private fun applyChannels(
        indicators: TerminalIndicatorProfile,
        red: Boolean = false,
        green: Boolean = false,
        blue: Boolean = false,
    ) {
        // Vendor broadcasts take precedence, so sysfs nodes are not written when both kinds are
        // supported. All three off actions go out first, so only the requested colours stay lit.
        if (indicators.supportsVendorLedBroadcasts) {
            sendBroadcastIfPresent(indicators.redOffAction)
            sendBroadcastIfPresent(indicators.greenOffAction)
            sendBroadcastIfPresent(indicators.blueOffAction)
            if (red) sendBroadcastIfPresent(indicators.redOnAction)
            if (green) sendBroadcastIfPresent(indicators.greenOnAction)
            if (blue) sendBroadcastIfPresent(indicators.blueOnAction)
            return
        }

        if (indicators.supportsSysfsLedNodes) {
            writeBrightness(indicators.redSysfsPath, red)
            writeBrightness(indicators.greenSysfsPath, green)
            writeBrightness(indicators.blueSysfsPath, blue)
        }
    }

    /**
     * The LEDs are cleared and the runnable is posted without delay, so the pattern begins
     * immediately with its lit phase.
     */
    private fun startBlink(blink: IndicatorBlink) {
        activeBlink = blink
        blinkOn = false
        handler.removeCallbacks(blinkRunnable)
        applyChannels(indicators = blink.indicators)
        handler.post(blinkRunnable)
    }

    private fun stopBlink() {
        if (activeBlink != null) {
            handler.removeCallbacks(blinkRunnable)
            activeBlink = null
            blinkOn = false
        }
        if (activeSosBlink != null) {
            handler.removeCallbacks(sosRunnable)
            activeSosBlink = null
            sosStepIndex = 0
        }
        // Cancelling the strobe also broadcasts both strobe-off actions, because a strobe left on
        // would keep flashing after the mode changes.
        val strobe = activeSosStrobe
        if (strobe != null) {
            handler.removeCallbacks(sosStrobeRunnable)
            sendBroadcastIfPresent(strobe.redStrobeOffAction)
            sendBroadcastIfPresent(strobe.blueStrobeOffAction)
            activeSosStrobe = null
            sosStrobeStepIndex = 0
        }
    }

    /**
     * Both branches clear the normal colour channels first, so the SOS pattern is the only thing
     * lit.
     */
    private fun startSosBlink(indicators: TerminalIndicatorProfile) {
        // Prefer the vendor strobe broadcasts; otherwise flash SOS on the red channel.
        if (indicators.supportsVendorStrobeBroadcasts()) {
            activeSosStrobe = indicators
            sosStrobeStepIndex = 0
            handler.removeCallbacks(sosRunnable)
            handler.removeCallbacks(sosStrobeRunnable)
            applyChannels(indicators = indicators)
            // The first strobe step is sent at once, and later steps follow every 420 ms.
            applySosStrobeStep(indicators)
            handler.postDelayed(sosStrobeRunnable, SOS_STROBE_INTERVAL_MS)
            return
        }
        activeSosBlink = IndicatorSosBlink(indicators)
        sosStepIndex = 0
        handler.removeCallbacks(sosRunnable)
        applyChannels(indicators = indicators)
        handler.post(sosRunnable)
    }

    /**
     * With both colours configured, steps 0, 1 and 2 send red, blue and red. With only one colour
     * configured, each step turns that strobe off and on again.
     */
    private fun applySosStrobeStep(indicators: TerminalIndicatorProfile) {
        val hasRedStrobe = indicators.redStrobeOnAction.isNotBlank() && indicators.redStrobeOffAction.isNotBlank()
        val hasBlueStrobe = indicators.blueStrobeOnAction.isNotBlank() && indicators.blueStrobeOffAction.isNotBlank()
        // A colour counts only when it has both its on and off actions; otherwise it could not be
        // switched off again.
        if (!hasRedStrobe && !hasBlueStrobe) return
        sendBroadcastIfPresent(indicators.redStrobeOffAction)
        sendBroadcastIfPresent(indicators.blueStrobeOffAction)
        // Alternate red and blue when both strobes are available.
        if (hasRedStrobe && (!hasBlueStrobe || sosStrobeStepIndex % 2 == 0)) {
            sendBroadcastIfPresent(indicators.redStrobeOnAction)
        } else if (hasBlueStrobe) {
            sendBroadcastIfPresent(indicators.blueStrobeOnAction)
        }
        sosStrobeStepIndex++
    }

    /**
     * Blank actions are skipped. Send failures are logged and never thrown, so one missing
     * receiver cannot break a pattern.
     */
    private fun sendBroadcastIfPresent(action: String) {
        if (action.isBlank()) return
        runCatching {
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in
            // the stopped state.
            context.sendBroadcast(Intent(action).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES))
        }.onFailure { error ->
            Log.w(TAG, "Failed to send indicator broadcast action=$action: ${error.message}")
        }
    }

    private fun writeBrightness(path: String, enabled: Boolean) {
        if (path.isBlank()) return
        runCatching {
            // The node receives "1" or "0". Write errors, for example a permission failure, are
            // logged only.
            File(path).writeText(if (enabled) "1" else "0")
        }.onFailure { error ->
            Log.w(TAG, "Failed to write indicator node path=$path enabled=$enabled: ${error.message}")
        }
    }

    /**
     * Strobe support needs both an on and an off action for at least one colour.
     */
    private fun TerminalIndicatorProfile.supportsVendorStrobeBroadcasts(): Boolean =
        (redStrobeOnAction.isNotBlank() && redStrobeOffAction.isNotBlank()) ||
            (blueStrobeOnAction.isNotBlank() && blueStrobeOffAction.isNotBlank())

    private data class IndicatorBlink(
        val indicators: TerminalIndicatorProfile,
        val red: Boolean = false,
        val green: Boolean = false,
        val blue: Boolean = false,
        val intervalMs: Long,
    )

    private data class IndicatorSosBlink(
        val indicators: TerminalIndicatorProfile,
    )

    private data class SosStep(
        val on: Boolean,
        val durationMs: Long,
    )

    private companion object {
        const val TAG = "TerminalIndicator"

        const val RED_SLOW_BLINK_INTERVAL_MS = 900L
        const val BLUE_FAST_BLINK_INTERVAL_MS = 250L
        const val BLUE_SLOW_BLINK_INTERVAL_MS = 1_000L
        const val SOS_STROBE_INTERVAL_MS = 420L

        // State names are compared as exact strings, so any value not listed falls through to the
        // later checks in modeFor.
        val transmittingPublisherStates = setOf("requesting", "connecting", "talking", "releasing")
        val reconnectingWebsocketStates = setOf("channel_rejoining", "reconnecting", "connecting")
        val offlineWebsocketStates = setOf("network_lost", "disconnected", "phone_call")

        // Morse SOS: three short, three long, three short flashes, then a pause.
        val sosPattern = listOf(
            SosStep(true, 180L), SosStep(false, 180L),
            SosStep(true, 180L), SosStep(false, 180L),
            SosStep(true, 180L), SosStep(false, 360L),
            SosStep(true, 540L), SosStep(false, 180L),
            SosStep(true, 540L), SosStep(false, 180L),
            SosStep(true, 540L), SosStep(false, 360L),
            SosStep(true, 180L), SosStep(false, 180L),
            SosStep(true, 180L), SosStep(false, 180L),
            SosStep(true, 180L), SosStep(false, 1260L),
        )
    }
}
