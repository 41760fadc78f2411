/*
 * Classifies hardware key broadcasts by intent action, using the key table of the resolved
 * terminal profile. The helper functions re-resolve the profile on every call. match checks
 * several sources in a fixed order: first the profile's extra-key broadcasts, which carry a key
 * code and key action in extras, then the SOS, call and end-call action sets, and finally the PTT
 * phase mapping. The first hit wins. A null result means the action has no key role.
 * PTTHardwareIntentReceiver is the consumer of this result.
 */
package com.mellenor.realtimeptt

import android.content.Intent
import android.util.Log

object PTTHardwareIntentActions {
    const val ACTION_PTT_DOWN = "android.intent.action.PTT.down"
    const val ACTION_PTT_UP = "android.intent.action.PTT.up"
    const val ACTION_PTTL_DOWN = "android.intent.action.PTTL.down"
    const val ACTION_PTTL_UP = "android.intent.action.PTTL.up"
    const val ACTION_PTTR_DOWN = "android.intent.action.PTTR.down"
    const val ACTION_PTTR_UP = "android.intent.action.PTTR.up"
    const val ACTION_POC_DOWN = "android.intent.action.POC.down"
    const val ACTION_POC_UP = "android.intent.action.POC.up"

    fun getAllActions(): List<String> = TerminalProductProfileResolver.resolve().keys.receiverActions.toList()

    fun phaseFor(action: String): PTTHardwarePhase? = TerminalProductProfileResolver.resolve()
        .keys
        .pttPhaseFor(action)

    fun isSos(action: String): Boolean = action in TerminalProductProfileResolver.resolve().keys.sosActions

    fun isCall(action: String): Boolean = action in TerminalProductProfileResolver.resolve().keys.callActions

    fun isEndCall(action: String): Boolean = action in TerminalProductProfileResolver.resolve().keys.endCallActions

    fun match(intent: Intent?): PTTHardwareIntentMatch? {
        val action = intent?.action ?: return null
        val keys = TerminalProductProfileResolver.resolve().keys
        // Every extra-key profile registered for this action is tried in turn, and the first one
        // that matches returns from match.
        keys.extraKeyBroadcastsFor(action).forEach { extraKeyProfile ->
            val keyCode = intent.firstIntExtra(extraKeyProfile.keyCodeExtraNames)
            val keyAction = intent.firstIntExtra(extraKeyProfile.keyActionExtraNames)
            if (keyCode == null || keyAction == null) {
                Log.i(
                    "PTTHardwareActions",
                    "Ignoring extra-key broadcast action=$action reason=missing_key_or_action extras=${intent.extraSummary()}",
                )
                // return@forEach skips only this profile, so later profiles and the plain action
                // sets are still checked.
                return@forEach
            }
            // A null match here lets the loop continue and then fall through to the action-set
            // checks below.
            extraKeyProfile.match(action, keyCode, keyAction)?.let { extraKeyMatch ->
                return when (extraKeyMatch.kind) {
                    TerminalExtraKeyBroadcastKind.SOS -> PTTHardwareIntentMatch(
                        sourceAction = extraKeyMatch.sourceAction,
                        isSos = true,
                    )
                    TerminalExtraKeyBroadcastKind.PTT -> PTTHardwareIntentMatch(
                        sourceAction = extraKeyMatch.sourceAction,
                        pttPhase = extraKeyMatch.phase,
                    )
                }
            }
        }
        // An action listed in several sets takes the first role checked: SOS before call, call
        // before end call, and all of these before a PTT phase.
        if (action in keys.sosActions) {
            return PTTHardwareIntentMatch(
                sourceAction = action,
                isSos = true,
            )
        }
        if (action in keys.callActions) {
            return PTTHardwareIntentMatch(
                sourceAction = action,
                isCall = true,
            )
        }
        if (action in keys.endCallActions) {
            return PTTHardwareIntentMatch(
                sourceAction = action,
                isEndCall = true,
            )
        }
        // An action with no phase mapping returns null.
        val phase = keys.pttPhaseFor(action) ?: return null
        return PTTHardwareIntentMatch(
            sourceAction = action,
            pttPhase = phase,
        )
    }
}
