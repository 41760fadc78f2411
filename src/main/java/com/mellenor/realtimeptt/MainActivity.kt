/*
 * Hosts the Compose UI with a view model built from the application's graph, and keeps the status
 * and navigation bars in a dark colour. Every key event is first offered to a direct PTT key gate,
 * which is given the terminal product profile; only when the gate declines does default dispatch
 * run. Intents from both launch and onNewIntent go through one handler. The SOS action sets
 * lock-screen and wake flags on any build, while the probe, hardware PTT and talking actions run
 * only on a debuggable build. After starting their work, the debug handlers replace the stored
 * intent with a plain one.
 */
package com.mellenor.realtimeptt

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Created on first use. Its dispatch lambda passes this activity as the context, and its
     * handler runs on the main looper.
     */
    private val directPttKeyGate by lazy {
        DirectHardwarePttKeyGate(
            tag = "MainActivity",
            handler = Handler(Looper.getMainLooper()),
            dispatch = { phase, sourceAction ->
                PTTRuntimeServiceController.dispatchHardwareEvent(
                    context = this,
                    phase = phase,
                    sourceAction = sourceAction,
                )
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDebugIntent(intent)
        applyTerminalSystemBars()

        setContent {
            val app = application as PTTApplication
            // viewModel() calls the factory only when no PTTAppViewModel is stored yet, so the
            // same instance is kept across configuration changes.
            val vm: PTTAppViewModel = viewModel(factory = PTTAppViewModel.factory(app.appGraph))
            PTTApp(vm)
        }
    }

    override fun onResume() {
        super.onResume()
        // The bar colours are set again on each resume, not only at creation.
        applyTerminalSystemBars()
    }

    override fun onDestroy() {
        // The gate is cancelled with a reason before the activity is torn down.
        directPttKeyGate.cancel("activity_destroyed")
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes the event, so super.dispatchKeyEvent and the views never see a
        // key the gate handled.
        if (dispatchDirectHardwarePtt(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyTerminalSystemBars() {
        val terminalSurface = Color.rgb(0x12, 0x1A, 0x20)
        window.statusBarColor = terminalSurface
        window.navigationBarColor = terminalSurface
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // With both flags false, the bar icons are drawn light on the dark surface.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored first, so the activity's intent reflects it before the handler
        // may overwrite it.
        setIntent(intent)
        handleDebugIntent(intent)
    }

    // Debug actions sent from adb, taken on a debuggable build only. The SOS action is the app's
    // own emergency intent.
    private fun handleDebugIntent(intent: Intent?) {
        // Infix `and` binds tighter than `!=`, so this tests the debuggable bit of the flags.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        when (intent?.action) {
            "com.mellenor.realtimeptt.action.RUN_MEDIA_PROBE" -> if (debuggable) handleDiagnosticsIntent(intent)
            "com.mellenor.realtimeptt.action.PRESENT_EMERGENCY_SOS" -> applyEmergencyWindowFlags()
            "com.mellenor.realtimeptt.action.DISPATCH_HARDWARE_PTT" -> if (debuggable) handleDispatchHardwarePttIntent(intent)
            "com.mellenor.realtimeptt.action.SET_TALKING" -> if (debuggable) handleSetTalkingIntent(intent)
        }
    }

    private fun applyEmergencyWindowFlags() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older builds use the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    private fun handleDiagnosticsIntent(intent: Intent?) {
        val stageName = intent?.getStringExtra("stage") ?: ""
        // A missing or unknown stage name makes valueOf throw. The error is logged, and the inline
        // lambda's return leaves handleDiagnosticsIntent, so no probe starts.
        val stage = runCatching { NativeMediaProbeStage.valueOf(stageName) }
            .getOrElse { throwable ->
                Log.e("NativeMediaProbeAdb", "Invalid probe stage '$stageName'", throwable)
                return
            }

        val app = application as PTTApplication
        // The probe runs in lifecycleScope, so it is cancelled if the activity is destroyed before
        // it finishes.
        lifecycleScope.launch {
            Log.i("NativeMediaProbeAdb", "Starting probe from adb stage=$stage")
            val summary = app.appGraph.nativeMediaDiagnosticsRunner.run(stage)
            if (summary.success) {
                Log.i(
                    "NativeMediaProbeAdb",
                    "Probe completed stage=${summary.stage} message=${summary.message}",
                )
            } else {
                Log.e(
                    "NativeMediaProbeAdb",
                    "Probe failed stage=${summary.stage} message=${summary.message}",
                )
            }
        }
        // The stored intent is replaced so that later reads of the activity's intent no longer
        // carry the debug action.
        setIntent(Intent(this, MainActivity::class.java))
    }

    private fun handleSetTalkingIntent(intent: Intent?) {
        // Comparing with true turns a null intent into false.
        val active = intent?.getBooleanExtra("active", false) == true
        val app = application as PTTApplication
        lifecycleScope.launch {
            Log.i("NativeMediaProbeAdb", "Setting talking from adb active=$active")
            // Any failure from setTalking is caught and logged instead of escaping the coroutine.
            runCatching {
                app.appGraph.pttRuntime.setTalking(active)
            }.onSuccess {
                Log.i("NativeMediaProbeAdb", "Set talking completed active=$active")
            }.onFailure { throwable ->
                Log.e("NativeMediaProbeAdb", "Set talking failed active=$active", throwable)
            }
        }
        setIntent(Intent(this, MainActivity::class.java))
    }

    private fun handleDispatchHardwarePttIntent(intent: Intent?) {
        val active = intent?.getBooleanExtra("active", false) == true
        // active=true maps to the down action and DOWN phase, and false to up and UP.
        val event = PTTHardwareIntentEvent(
            action = if (active) {
                "android.intent.action.PTT.down"
            } else {
                "android.intent.action.PTT.up"
            },
            phase = if (active) {
                PTTHardwarePhase.DOWN
            } else {
                PTTHardwarePhase.UP
            },
        )
        Log.i("NativeMediaProbeAdb", "Dispatching hardware PTT from adb active=$active")
        // This goes straight to the key bus and bypasses the direct key gate.
        PTTHardwareKeyBus.dispatch(event)
        setIntent(Intent(this, MainActivity::class.java))
    }

    private fun dispatchDirectHardwarePtt(event: KeyEvent): Boolean {
        // If the application is not a PTTApplication, returning false leaves the event to normal
        // dispatch.
        val app = application as? PTTApplication ?: return false
        val terminalProductProfile = app.appGraph.terminalProductProfile
        // The source action is tagged with the profile id, for example "activity_direct_key:"
        // followed by that id.
        return directPttKeyGate.handleKeyEvent(
            profile = terminalProductProfile,
            event = event,
            sourceAction = "activity_direct_key:${terminalProductProfile.id}",
        )
    }
}
