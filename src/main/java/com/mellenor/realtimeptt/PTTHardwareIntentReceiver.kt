/*
 * Receives terminal key broadcasts, classifies them through PTTHardwareIntentActions.match and
 * forwards each kind to its own PTTRuntimeServiceController dispatch. SOS matches are also
 * published on PTTSosKeyBus. PTT matches are wrapped in a PTTHardwareIntentEvent before dispatch.
 * The file also defines intent helpers, one for logging extras and one for reading an integer
 * extra under several candidate names.
 */
package com.mellenor.realtimeptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PTTHardwareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents without an action are dropped without a log; unmatched actions are logged below.
        val action = intent?.action ?: return
        val match = PTTHardwareIntentActions.match(intent)
        if (match == null) {
            Log.i("PTTHardwareReceiver", "Received non-PTT terminal key action=$action extras=${intent.extraSummary()}")
            return
        }
        if (match.isSos) {
            Log.i("PTTHardwareReceiver", "Received hardware SOS action=${match.sourceAction} extras=${intent.extraSummary()}")
            // Controller dispatch needs a Context and is skipped when it is null, but the bus
            // dispatch on the next line still runs.
            context?.let { PTTRuntimeServiceController.dispatchSosEvent(it, match.sourceAction) }
            PTTSosKeyBus.dispatch(PTTSosIntentEvent(match.sourceAction))
            return
        }
        if (match.isCall) {
            Log.i("PTTHardwareReceiver", "Received hardware call action=${match.sourceAction} extras=${intent.extraSummary()}")
            context?.let { PTTRuntimeServiceController.dispatchCallKeyEvent(it, match.sourceAction) }
            return
        }
        if (match.isEndCall) {
            Log.i("PTTHardwareReceiver", "Received hardware end-call action=${match.sourceAction} extras=${intent.extraSummary()}")
            context?.let { PTTRuntimeServiceController.dispatchEndCallKeyEvent(it, match.sourceAction) }
            return
        }
        // A match with no role set returns here through the elvis and is not logged.
        val event = PTTHardwareIntentEvent(
            action = match.sourceAction,
            phase = match.pttPhase ?: return,
        )
        Log.i("PTTHardwareReceiver", "Received hardware PTT action=${event.action} extras=${intent.extraSummary()}")
        context?.let { PTTRuntimeServiceController.dispatchHardwareEvent(it, event.phase, event.action) }
    }
}

fun Intent.extraSummary(): String {
    val bundle = extras ?: return "{}"
    // Keys are sorted so the log stays stable; for example, extras b=2 and a=1 log as {a=1, b=2}.
    return bundle.keySet()
        .sorted()
        .joinToString(prefix = "{", postfix = "}") { key -> "$key=${bundle.get(key)}" }
}

// Only the first name present in the extras is considered, even if its value is not an integer.
internal fun Intent.firstIntExtra(names: Set<String>): Int? {
    val bundle = extras ?: return null
    // Candidate names are tried in the set's iteration order. For example, a Long 5 gives 5, the
    // string " 42 " gives 42, and "x" gives null.
    for (name in names) {
        if (!bundle.containsKey(name)) continue
        return when (val value = bundle.get(name)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }
    return null
}
