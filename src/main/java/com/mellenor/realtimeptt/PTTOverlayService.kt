package com.mellenor.realtimeptt

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The floating PTT button drawn over other apps. It shows while the overlay setting is on and the
 * overlay permission is granted, in the chosen mode: the full modes add the channel name beside the
 * button, the vertical modes stack it. Holding the button talks, releasing it stops; dragging the
 * frame moves it, and the place is kept per mode.
 */
class PTTOverlayService : Service() {
    private lateinit var graph: AndroidAppGraph
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val windowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private var overlayView: View? = null
    private var pttButton: Button? = null
    private var channelLabel: TextView? = null
    private var shownMode: PTTOverlayMode? = null
    private var stateJob: Job? = null
    private var talking = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        graph = (application as PTTApplication).appGraph
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val refresh = intent?.action == ACTION_OVERLAY_REFRESH
        scope.launch {
            val settings = graph.sessionStore.readOverlaySettings()
            if (!settings.enabled || !Settings.canDrawOverlays(this@PTTOverlayService)) {
                Log.i(TAG, "Overlay not shown enabled=${settings.enabled}")
                removeOverlay()
                stopSelf()
                return@launch
            }
            if (refresh || overlayView == null || shownMode != settings.mode) {
                removeOverlay()
                showOverlay(settings.mode)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        setTalking(false)
        removeOverlay()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun showOverlay(mode: PTTOverlayMode) {
        val placement = graph.sessionStore.readOverlayPlacement(mode)
        val vertical = mode == PTTOverlayMode.FULL_VERTICAL || mode == PTTOverlayMode.PTT_ONLY_VERTICAL
        val full = mode == PTTOverlayMode.FULL || mode == PTTOverlayMode.FULL_VERTICAL
        val padding = dp(6)
        val root = LinearLayout(this).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.argb(0xCC, 0x12, 0x1A, 0x20))
        }
        if (full) {
            channelLabel = TextView(this).apply {
                setTextColor(Color.WHITE)
                setPadding(padding, padding, padding, padding)
            }.also { root.addView(it) }
        }
        pttButton = Button(this).apply {
            text = PTT_LABEL
            setOnTouchListener(pttTouchListener)
        }.also { button ->
            val (width, height) = if (vertical) dp(64) to dp(96) else dp(96) to dp(64)
            root.addView(button, LinearLayout.LayoutParams(width, height))
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = placement.x ?: 0
            y = placement.y ?: dp(DEFAULT_Y_DP)
        }
        root.setOnTouchListener(DragListener(mode, params))
        runCatching { windowManager.addView(root, params) }
            .onSuccess {
                overlayView = root
                shownMode = mode
                stateJob = scope.launch { graph.pttRuntime.terminalState.collect { render(it) } }
            }
            .onFailure { error -> Log.w(TAG, "Overlay addView failed mode=$mode: ${error.message}") }
    }

    private fun removeOverlay() {
        stateJob?.cancel()
        stateJob = null
        overlayView?.let { view -> runCatching { windowManager.removeView(view) } }
        overlayView = null
        pttButton = null
        channelLabel = null
        shownMode = null
    }

    private fun render(state: PTTTerminalState) {
        channelLabel?.text = state.selectedChannelName
        pttButton?.setBackgroundColor(if (state.holdActive) TALKING_COLOR else IDLE_COLOR)
    }

    private fun setTalking(active: Boolean) {
        if (talking == active) return
        talking = active
        graph.pttRuntime.setTalking(active)
    }

    @SuppressLint("ClickableViewAccessibility")
    private val pttTouchListener = View.OnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                view.isPressed = true
                setTalking(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false
                setTalking(false)
            }
        }
        true
    }

    private inner class DragListener(
        private val mode: PTTOverlayMode,
        private val params: WindowManager.LayoutParams,
    ) : View.OnTouchListener {
        private var downRawX = 0f
        private var downRawY = 0f
        private var startX = 0
        private var startY = 0

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startX = params.x
                    startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (event.rawX - downRawX).toInt()
                    params.y = startY + (event.rawY - downRawY).toInt()
                    runCatching { windowManager.updateViewLayout(view, params) }
                }
                MotionEvent.ACTION_UP -> {
                    if (abs(params.x - startX) + abs(params.y - startY) > 0) {
                        val placement = OverlayPlacement(x = params.x, y = params.y)
                        scope.launch { graph.sessionStore.saveOverlayPlacement(mode, placement) }
                    }
                }
            }
            return true
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val TAG = "PTTOverlayService"
        const val ACTION_OVERLAY_REFRESH = "com.mellenor.realtimeptt.action.OVERLAY_REFRESH"
        const val PTT_LABEL = "PTT"
        const val DEFAULT_Y_DP = 160
        val TALKING_COLOR = Color.rgb(0xC6, 0x28, 0x28)
        val IDLE_COLOR = Color.rgb(0x37, 0x47, 0x4F)
    }
}
