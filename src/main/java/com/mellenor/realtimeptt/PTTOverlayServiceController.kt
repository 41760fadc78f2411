/*
 * Starts, stops and refreshes PTTOverlayService through explicit intents. Refresh also uses
 * startService but adds an action string that marks it apart from a plain start.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.content.Intent
import android.util.Log

object PTTOverlayServiceController {
    fun start(context: Context) {
        val intent = Intent(context, PTTOverlayService::class.java)
        // Failures from startService are logged as warnings, not thrown to the caller.
        runCatching { context.startService(intent) }
            .onFailure { error ->
                Log.w("PTTOverlayService", "startService failed: ${error.message}")
            }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, PTTOverlayService::class.java))
    }

    fun refresh(context: Context) {
        val intent = Intent(context, PTTOverlayService::class.java)
            .setAction("com.mellenor.realtimeptt.action.OVERLAY_REFRESH")
        runCatching { context.startService(intent) }
            .onFailure { error ->
                Log.w("PTTOverlayService", "refresh failed: ${error.message}")
            }
    }
}
