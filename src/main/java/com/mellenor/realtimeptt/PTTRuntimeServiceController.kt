package com.mellenor.realtimeptt

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

object PTTRuntimeServiceController {
    private const val EXTRA_SOURCE_ACTION = "source_action"

    const val ACTION_START: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_START"
    const val ACTION_STOP: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_STOP"
    const val ACTION_HARDWARE_PTT_DOWN: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_HARDWARE_DOWN"
    const val ACTION_HARDWARE_PTT_UP: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_HARDWARE_UP"
    const val ACTION_HARDWARE_SOS: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_HARDWARE_SOS"
    const val ACTION_HARDWARE_CALL: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_HARDWARE_CALL"
    const val ACTION_HARDWARE_END_CALL: String = "com.mellenor.realtimeptt.action.PTT_RUNTIME_HARDWARE_END_CALL"

    /**
     * The runtime service is started before the overlay, and stop() tears them down in reverse
     * order.
     */
    fun start(context: Context) {
        startForeground(context, ACTION_START)
        PTTOverlayServiceController.start(context)
    }

    fun stop(context: Context) {
        PTTOverlayServiceController.stop(context)
        // A plain startService is used here, so the stop request does not oblige the service to
        // call startForeground.
        context.startService(
            Intent(context, PTTRuntimeService::class.java).setAction(ACTION_STOP),
        )
    }

    fun dispatchHardwareEvent(
        context: Context,
        phase: PTTHardwarePhase,
        sourceAction: String = "",
    ) {
        val action = when (phase) {
            PTTHardwarePhase.DOWN -> ACTION_HARDWARE_PTT_DOWN
            PTTHardwarePhase.UP -> ACTION_HARDWARE_PTT_UP
        }
        startForeground(context, action, sourceAction)
    }

    fun dispatchSosEvent(context: Context, sourceAction: String = "") {
        startForeground(context, ACTION_HARDWARE_SOS, sourceAction)
    }

    fun dispatchCallKeyEvent(context: Context, sourceAction: String = "") {
        startForeground(context, ACTION_HARDWARE_CALL, sourceAction)
    }

    fun dispatchEndCallKeyEvent(context: Context, sourceAction: String = "") {
        startForeground(context, ACTION_HARDWARE_END_CALL, sourceAction)
    }

    /**
     * Returns the source-action extra, or the intent's own action if the extra is missing or
     * blank. Returns an empty string for a null intent.
     */
    fun sourceAction(intent: Intent?): String {
        return intent
            ?.getStringExtra(EXTRA_SOURCE_ACTION)
            .orEmpty()
            .ifBlank { intent?.action.orEmpty() }
    }

    private fun startForeground(context: Context, action: String, sourceAction: String = "") {
        val intent = Intent(context, PTTRuntimeService::class.java)
            .setAction(action)
            .putExtra(EXTRA_SOURCE_ACTION, sourceAction.ifBlank { action })

        // startForegroundService can throw, for example under background-start limits. The failure
        // is logged and the event is dropped, never rethrown to the caller.
        runCatching {
            ContextCompat.startForegroundService(context, intent)
        }.onFailure { error ->
            Log.w("PTTRuntimeService", "startForegroundService action=$action failed: ${error.message}")
        }
    }
}
