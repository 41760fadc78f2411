/*
 * On boot completion or package replacement, restarts the PTT runtime service only when a stored
 * session exists. Work runs in an IO coroutine; the session is read from the app graph, any
 * failure is logged, and the pending result is finished either way.
 */
package com.mellenor.realtimeptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PTTRuntimeRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val appContext = context?.applicationContext ?: return
        val action = intent?.action.orEmpty()
        if (action !in recoveryActions) return
        // goAsync keeps the broadcast alive after onReceive returns, so the session read can run
        // off the main thread.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Builds a new AndroidAppGraph when the application context is not a
                // PTTApplication.
                val graph = (appContext as? PTTApplication)?.appGraph
                    ?: AndroidAppGraph(appContext)
                val session = graph.sessionStore.read()
                if (session != null) {
                    Log.i("PTTRuntimeRecovery", "Starting runtime recovery action=$action session=${session.sessionId}")
                    PTTRuntimeServiceController.start(appContext)
                } else {
                    Log.i("PTTRuntimeRecovery", "Skip runtime recovery action=$action reason=no_session")
                }
            } catch (error: Throwable) {
                Log.w("PTTRuntimeRecovery", "Runtime recovery failed action=$action: ${error.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private val recoveryActions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
    }
}
