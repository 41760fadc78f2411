/*
 * Checks how the runtime service, the hardware and boot receivers and the floating button drive
 * the graph's PTT, SOS and voice-call runtimes. Robolectric only queues the service starts the app
 * asks for, so runStartedCommands drains that queue and feeds each PTTRuntimeService intent to the
 * controller as a start command; tests call it after each broadcast or key dispatch. Broadcasts
 * are delivered by idling the main looper. Every service built here is recorded in services, and
 * stopBackend stops them with the graph before the backend closes.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.settings.PTTOverlaySettings
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.backend.StubBackend
import stubs.backend.obj
import stubs.backend.str

/** The runtime service, its receivers and the floating button, as the graph joins them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class PTTRuntimeServiceTest {
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph get() = app.appGraph
    /**
     * Increasing start id handed to each startCommand, in the way the system numbers starts.
     */
    private var startId = 0
    /**
     * Every service instance created, passed to stopApp at teardown.
     */
    private val services = mutableListOf<Service>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        stopApp(graph, *services.toTypedArray())
        backend.close()
    }

    /**
     * Signs in while pumping the main looper and stores ch-ops as the selected channel, which
     * startedRuntime then waits to see joined.
     */
    private fun signIn(): AuthSessionState = pumpingMainLooper {
        graph.authRepository.signIn("alice@example.com", "alice-pass").also {
            graph.sessionStore.saveSelectedChannelId("ch-ops")
        }
    }

    /** The service as the system runs it for each start the app asked for. */
    private fun ServiceController<PTTRuntimeService>.runStartedCommands(): ServiceController<PTTRuntimeService> {
        while (true) {
            // Each read removes one intent; null ends the loop once the queue is empty.
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents for other components are taken off the queue and skipped.
            if (intent.component?.className != PTTRuntimeService::class.java.name) continue
            withIntent(intent).startCommand(0, ++startId)
        }
        return this
    }

    private fun startedRuntime(): ServiceController<PTTRuntimeService> {
        // The controller only queues the start; the service is built and created here, and
        // runStartedCommands feeds it that intent.
        PTTRuntimeServiceController.start(app)
        val service = Robolectric.buildService(PTTRuntimeService::class.java).create().runStartedCommands()
        services += service.get()
        await("joined", { graph.pttRuntime.terminalState.value }) { it.joined && it.selectedChannelId == "ch-ops" }
        return service
    }

    private fun broadcast(intent: Intent) {
        // The intent targets PTTHardwareIntentReceiver explicitly; idling the main looper runs its
        // onReceive.
        app.sendBroadcast(intent.setClass(app, PTTHardwareIntentReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hardwarePttBroadcastTalksThroughTheServiceAndReleases() {
        val session = signIn()
        val service = startedRuntime()

        broadcast(Intent("android.intent.action.PTT.down"))
        // Runs any start the receiver queued before the floor is checked.
        service.runStartedCommands()
        val talking = await("floor", { graph.pttRuntime.terminalState.value }) { it.floorOwnerSessionId == session.sessionId }
        assertFalse(talking.floorOpen)

        broadcast(Intent("android.intent.action.PTT.up"))
        service.runStartedCommands()
        await("released", { graph.pttRuntime.terminalState.value }) { it.floorOpen }
    }

    @Test
    fun bootStartsTheRuntimeWithItsNotificationOnlyWithAStoredSession() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, PTTRuntimeRecoveryReceiver::class.java)
        // Sends the boot broadcast, idles the looper, then waits up to 10 s on the receiver's
        // pending result, since the receiver may finish its work after onReceive returns.
        fun deliverBoot() {
            app.sendBroadcast(boot)
            shadowOf(Looper.getMainLooper()).idle()
            val receiver = shadowOf(app).getReceiversForIntent(boot).single()
            Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        }
        // Without a stored session, boot starts no service.
        deliverBoot()
        assertNull(shadowOf(app).nextStartedService)

        signIn()
        deliverBoot()
        val started = shadowOf(app).nextStartedService
        assertEquals(PTTRuntimeServiceController.ACTION_START, started.action)
        // The service is built from the intent boot produced and must go to the foreground with
        // the runtime's notification icon.
        val service = Robolectric.buildService(PTTRuntimeService::class.java, started).create().startCommand(0, 1).get().also { services += it }
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(R.drawable.ic_stat_anetcall, notification.smallIcon.resId)
        assertFalse(shadowOf(service).isForegroundStopped)
        await("joined", { graph.pttRuntime.terminalState.value }) { it.joined }
    }

    @Test
    fun sosKeyStartsAnEmergency() {
        signIn()
        val service = startedRuntime()
        // The runtime ignores an SOS within 1.5 s of the last one, counted from boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        broadcast(Intent("com.meigsmart.meigkeyaccessibility.onkeyevent").putExtra("keycode", 132).putExtra("action", 0))
        service.runStartedCommands()
        val sos = await("sos", { graph.emergencySosRuntime.state.value }) { it.active }
        // The SOS is outbound and on the selected channel, ch-ops.
        assertTrue(sos.outbound)
        assertEquals("ch-ops", sos.channelId)
    }

    @Test
    fun callKeyAnswersTheRingingCallAndEndCallKeyHangsItUp() {
        signIn()
        val service = startedRuntime()
        await("online", { graph.pttRuntime.terminalState.value }) { it.websocketStatus == "connected" }
        val bob = StandInClient(backend, "bob@example.com", "bob-pass")
        val callId = bob.post("/api/v1/voice-calls/direct", """{"callee_user_id":"u-alice"}""").obj("call")!!.str("id")
        // Lists the user's active calls afresh on each call, so polling sees status changes; null
        // once the call is gone.
        fun aliceCall() = pumpingMainLooper { graph.voiceCallRepository.listActiveVoiceCalls() }.firstOrNull { it.id == callId }

        PTTRuntimeServiceController.dispatchCallKeyEvent(app, "android.intent.action.INCALL_KEY.down")
        service.runStartedCommands()
        // The call key answers the ringing call, which the backend then lists as active.
        await("answered", ::aliceCall) { it?.status == "active" }

        PTTRuntimeServiceController.dispatchEndCallKeyEvent(app, "android.intent.action.ENDCALL_KEY.down")
        service.runStartedCommands()
        await("hung up", ::aliceCall) { it == null }
    }

    @Test
    fun floatingButtonShowsWhenEnabledAndAPressTalks() {
        val session = signIn()
        startedRuntime()
        pumpingMainLooper { graph.sessionStore.saveOverlaySettings(PTTOverlaySettings(enabled = true)) }
        ShadowSettings.setCanDrawOverlays(true)
        // Overlay settings are saved and drawing is allowed before the overlay service starts, so
        // it adds its window.
        val overlay = Robolectric.buildService(PTTOverlayService::class.java).create().startCommand(0, 1).get().also { services += it }
        val windowManager = overlay.getSystemService(WindowManager::class.java)
        // Polls the shadow window manager until the overlay view is added; exactly one root with
        // exactly one Button child is expected.
        val root = await("overlay", { Shadow.extract<ShadowWindowManagerImpl>(windowManager).views }) { it.isNotEmpty() }.single() as ViewGroup
        val button = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().single()

        // A touch down on the button takes the floor and a touch up releases it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        await("floor", { graph.pttRuntime.terminalState.value }) { it.floorOwnerSessionId == session.sessionId }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        await("released", { graph.pttRuntime.terminalState.value }) { it.floorOpen }
    }
}
