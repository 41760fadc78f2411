package com.mellenor.realtimeptt

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.settings.EmergencySosSettings
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSystemClock

/** Camera2 here takes no picture: each capture hands its target surfaces one frame, unless [handsAFrame] is off. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class PictureTakingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        captures.incrementAndGet()
        if (handsAFrame) request.targets.forEach { surface -> surface.unlockCanvasAndPost(surface.lockCanvas(null)) }
        return 1
    }

    companion object {
        val captures = AtomicInteger()
        @Volatile var handsAFrame = true
    }
}

/** ...and the frame's image gets one plane of JPEG bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class JpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte()))
    })
}

/** ...and, while [heldElsewhere], the torch is refused as for a camera that another app holds. */
@Implements(CameraManager::class)
class TorchRefusingCameraManager : ShadowCameraManager() {
    @Implementation
    override fun setTorchMode(cameraId: String, enabled: Boolean) {
        if (heldElsewhere) throw CameraAccessException(CameraAccessException.CAMERA_IN_USE)
        super.setTorchMode(cameraId, enabled)
    }

    companion object {
        @Volatile var heldElsewhere = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureTakingCaptureSession::class, JpegSurfaceImage::class, TorchRefusingCameraManager::class])
class EmergencySosRuntimeTest {
    private val backend = startStandInBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val graphs = mutableListOf<AndroidAppGraph>()

    init {
        // The clock here starts near zero, inside the trigger's 1.5 s debounce, as a device never does.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    }

    /** A signed-in app whose emergency runtime is bound as the view model binds it. */
    private fun signIn(graph: AndroidAppGraph, email: String, password: String): AuthSessionState {
        val session = pumpingMainLooper { graph.authRepository.signIn(email, password) }
        graph.emergencySosRuntime.bindSession(session)
        graphs += graph
        await("emergency socket open", graph.emergencySosRuntime.state::value) { it.websocketStatus == "open" }
        return session
    }

    @After
    fun tearDown() {
        stopApp(*graphs.toTypedArray())
        ShadowAudioRecord.clearSource()
        PictureTakingCaptureSession.handsAFrame = true
        TorchRefusingCameraManager.heldElsewhere = false
        backend.close()
    }

    @Test
    fun sosStartsWithAFixReachesTheOtherMemberWithItsAudioAndEndsOnBoth() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        simulateGpsFix(31.23, 121.47)
        // The microphone hears a 440 Hz tone, one 20 ms frame at a time.
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until sizeInBytes / 2) {
                    val sample = (sin(phase) * 8_000).toInt()
                    phase += 2 * Math.PI * 440 / 48_000
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        val alice = (app as PTTApplication).appGraph
        val bob = AndroidAppGraph(app)
        signIn(alice, "alice@example.com", "alice-pass")
        signIn(bob, "bob@example.com", "bob-pass")

        alice.emergencySosRuntime.triggerSos("ch-ops")

        val sent = alice.emergencySosRuntime.state
        val received = bob.emergencySosRuntime.state
        await("sos on both", { sent.value.active && sent.value.outbound && received.value.active }) { it }
        assertTrue(received.value.inbound)
        assertEquals("Alice", received.value.actorLabel)
        assertEquals(sent.value.sosId, received.value.sosId)
        assertEquals(app.getString(R.string.emergency_sos_broadcasting), sent.value.notice)
        // The start carried alice's fix, which her channel mates can read.
        val fix = pumpingMainLooper { bob.api.getUserLatestLocation("u-alice").requireData(bob.json) }.location
        assertEquals(31.23, fix.latitude, 1e-6)
        // The microphone's audio went up alice's emergency socket and came out of bob's speaker.
        await("sos audio played", received::value) { it.notice == app.getString(R.string.emergency_sos_audio_playing) }

        // The stand-in ends the SOS after its six seconds; both states clear.
        await("sos ended on both", { !sent.value.active && !received.value.active }) { it }
        assertEquals("", received.value.sosId)
        assertEquals(app.getString(R.string.emergency_sos_ended), sent.value.notice)
    }

    @Test
    fun torchAndPhotoRunOnlyWhereTheSettingsAllow() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameraManager = app.getSystemService(CameraManager::class.java)!!
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        val torchOn = AtomicInteger()
        cameraManager.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                if (enabled) torchOn.incrementAndGet()
            }
        }, null)
        PictureTakingCaptureSession.captures.set(0)
        val alice = (app as PTTApplication).appGraph
        val session = signIn(alice, "alice@example.com", "alice-pass")

        // Both settings off: the SOS's device actions leave the torch and camera alone.
        pumpingMainLooper { alice.sessionStore.saveEmergencySosSettings(EmergencySosSettings(flashAlarmEnabled = false, photoCaptureEnabled = false)) }
        alice.emergencySosDeviceActions.start(session, "sos-none", "ch-ops", 1_000)
        Thread.sleep(1_000)
        assertEquals(0, torchOn.get())
        assertEquals(0, PictureTakingCaptureSession.captures.get())

        // Both on: a photo is taken and uploaded, then the torch flashes SOS.
        pumpingMainLooper { alice.sessionStore.saveEmergencySosSettings(EmergencySosSettings(flashAlarmEnabled = true, photoCaptureEnabled = true)) }
        alice.deviceDiagnostics.setEnabled(true)
        alice.emergencySosRuntime.triggerSos("ch-ops")
        await("torch on", torchOn::get) { it > 0 }
        assertEquals(1, PictureTakingCaptureSession.captures.get())
        // The upload is recorded with the asset id the stand-in gave it, whether or not that record was uploaded yet.
        val records = File(app.filesDir, "diagnostics/device-diagnostics.jsonl")
        await("photo upload recorded", {
            val recorded = backend.diagnosticEvents.toString() + records.takeIf { it.exists() }?.readText().orEmpty()
            Regex("emergency_sos\\.photo\\.uploaded.*?\"asset_id\":\"sos-photo-").containsMatchIn(recorded)
        }) { it }

        // A camera that gives no picture: the capture times out and the torch still flashes.
        alice.emergencySosDeviceActions.stop()
        shadowOf(Looper.getMainLooper()).idle()
        PictureTakingCaptureSession.handsAFrame = false
        torchOn.set(0)
        alice.emergencySosDeviceActions.start(session, "sos-dark", "ch-ops", 1_000)
        await("torch on after the capture timed out", torchOn::get) { it > 0 }
        assertEquals(2, PictureTakingCaptureSession.captures.get())

        // A camera another app holds: the flash fails and still ends.
        alice.emergencySosDeviceActions.stop()
        pumpingMainLooper { alice.sessionStore.saveEmergencySosSettings(EmergencySosSettings(flashAlarmEnabled = true, photoCaptureEnabled = false)) }
        TorchRefusingCameraManager.heldElsewhere = true
        alice.emergencySosDeviceActions.start(session, "sos-busy", "ch-ops", 1_000)
        await("flash stopped", {
            backend.diagnosticEvents.toString() + records.takeIf { it.exists() }?.readText().orEmpty()
        }) { Regex("emergency_sos\\.flash\\.stopped.*?\"sos_id\":\"sos-busy\"").containsMatchIn(it) }
    }
}
