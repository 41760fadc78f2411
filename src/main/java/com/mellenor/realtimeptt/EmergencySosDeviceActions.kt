/*
 * Runs the device side of an emergency SOS: after an authenticated start it reads the stored SOS
 * settings and session features, then either takes one camera photo and flashes SOS in Morse on
 * the torch, or only flashes, or stops both. All work runs in one supervisor scope on the IO
 * dispatcher, so a failing job does not cancel the others. start, stop and the jobs they launch
 * share the volatile job fields and activeTorchCameraId, which setTorch keeps pointing at a lit
 * camera so stopFlash can turn it off. On the photo path, capture finishes first, the flash is
 * launched next, and the upload then runs alongside the flash. Each step reports an event through
 * record with the SOS and channel IDs.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size

import androidx.core.content.ContextCompat

import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class EmergencySosDeviceActions(
    context: Context,
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
    private val deviceDiagnostics: DeviceDiagnosticsRecorder,
) {
    /**
     * Only the application context is kept, so an Activity passed in is not held by this object.
     */
    private val appContext = context.applicationContext
    private val cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The running Morse loop; each startFlashMorse cancels the previous one before replacing it.
     */
    @Volatile
    private var flashJob: Job? = null

    /**
     * Runs capture, flash hand-off and upload in sequence; cancelling it also stops an upload in
     * progress, whose finally still deletes the temp file.
     */
    @Volatile
    private var photoJob: Job? = null

    /**
     * An empty string means no torch is known to be lit; only setTorch and the flash teardown
     * paths change it.
     */
    @Volatile
    private var activeTorchCameraId: String = ""

    /** Reads the settings and starts the allowed actions; stop() cancels it with them. */
    @Volatile
    private var startJob: Job? = null

    /**
     * A null or unauthenticated session does nothing. A repeated start cancels the previous
     * startJob. The branches below then replace or cancel the running photo and flash jobs, so the
     * newest settings win.
     */
    fun start(session: AuthSessionState?, sosId: String, channelId: String, durationMs: Long) {
        if (session?.authenticated != true) return
        startJob?.cancel()
        startJob = scope.launch {
            val settings = runCatching { sessionStore.readEmergencySosSettings() }
                .getOrElse { error ->
                    // A stop() during the read is no failure.
                    if (error is CancellationException) throw error
                    record("emergency_sos.actions.settings_failed", sosId, channelId, "error" to (error.message.orEmpty()))
                    return@launch
                }
            // session is non-null here, because the authenticated check above returned early for
            // null.
            val flashPolicyAllowed = settings.flashAlarmEnabled && session.hasFeature("emergency_sos_flash")
            val photoPolicyAllowed = settings.photoCaptureEnabled && session.hasFeature("emergency_sos_photo")
            // Taken after the settings read, so the read time does not shorten the flash that
            // follows a photo.
            val startedAtMs = System.currentTimeMillis()
            if (photoPolicyAllowed) {
                startPhotoThenFlash(session, sosId, channelId, durationMs, startedAtMs, flashPolicyAllowed)
            } else if (flashPolicyAllowed) {
                startFlashMorse(sosId, channelId, durationMs)
            } else {
                // With neither action allowed, actions left over from an earlier start are torn
                // down.
                stopFlash()
                photoJob?.cancel()
                photoJob = null
            }
        }
    }

    /**
     * startJob is cancelled first, so a settings read still in progress cannot go on to start new
     * actions.
     */
    fun stop() {
        startJob?.cancel()
        startJob = null
        photoJob?.cancel()
        photoJob = null
        stopFlash()
    }

    private fun startFlashMorse(sosId: String, channelId: String, durationMs: Long) {
        flashJob?.cancel()
        val cameraId = selectFlashCameraId()
        if (cameraId.isBlank()) {
            record("emergency_sos.flash.unavailable", sosId, channelId, "reason" to "no_flash_camera")
            return
        }
        flashJob = scope.launch {
            val startedAt = System.currentTimeMillis()
            // The end time is checked only before each cycle, and one cycle with its trailing gap
            // takes 5100 ms of delays. With 6000 ms, the first cycle ends at about 5100, which is
            // under 6000, so a second cycle runs to about 10200. A duration of 0 becomes 1000, so
            // at least one cycle always plays.
            val effectiveDurationMs = durationMs.coerceAtLeast(1_000L)
            record("emergency_sos.flash.started", sosId, channelId)
            try {
                while (isActive && System.currentTimeMillis() - startedAt < effectiveDurationMs) {
                    playSosMorseOnce(cameraId)
                    delay(MORSE_CYCLE_GAP_MS)
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so the job ends as cancelled; the finally block below
                // still turns the torch off.
                if (error is CancellationException) throw error
                record("emergency_sos.flash.failed", sosId, channelId, "error" to (error.message.orEmpty()))
                Log.w(TAG, "SOS flashlight failed: ${error.message}")
            } finally {
                // setTorch does not suspend, so it still runs while the job is cancelled and
                // always leaves the torch off. A camera held by another app throws here too.
                runCatching { setTorch(cameraId, false) }
                activeTorchCameraId = ""
                record("emergency_sos.flash.stopped", sosId, channelId)
            }
        }
    }

    /**
     * cancel() returns before the job's finally block runs, so the torch is also switched off here
     * at once, using the camera that setTorch last lit.
     */
    private fun stopFlash() {
        flashJob?.cancel()
        flashJob = null
        val cameraId = activeTorchCameraId
        if (cameraId.isNotBlank()) {
            runCatching { setTorch(cameraId, false) }
            activeTorchCameraId = ""
        }
    }

    /**
     * One pass takes 4200 ms of delays. The nine pulses add up to 3×150 + 3×450 + 3×150 = 2250 ms,
     * and the gaps to 7×150 + 2×450 = 1950 ms.
     */
    private suspend fun playSosMorseOnce(cameraId: String) {
        val elements = listOf(
            DOT_MS, DOT_MS, DOT_MS,
            DASH_MS, DASH_MS, DASH_MS,
            DOT_MS, DOT_MS, DOT_MS,
        )
        // Each element lights the torch for its length, then leaves it dark for the gap.
        elements.forEachIndexed { index, elementMs ->
            setTorch(cameraId, true)
            delay(elementMs)
            setTorch(cameraId, false)
            // Indices 2 and 5 end the letters "S" and "O", so they get the longer letter gap.
            delay(if (index == 2 || index == 5) LETTER_GAP_MS else SYMBOL_GAP_MS)
        }
    }

    /**
     * The photo is taken before the flash starts, so the capture and the torch loop never run at
     * the same time.
     */
    private fun startPhotoThenFlash(
        session: AuthSessionState,
        sosId: String,
        channelId: String,
        durationMs: Long,
        startedAtMs: Long,
        flashAfterPhoto: Boolean,
    ) {
        photoJob?.cancel()
        photoJob = scope.launch {
            var photoFile: File? = null
            // Without camera permission only the photo is skipped; the flash and the rest of the
            // sequence still run.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                record("emergency_sos.photo.skipped", sosId, channelId, "reason" to "camera_permission_missing")
            } else {
                photoFile = runCatching { capturePhotoToTempFile(sosId, channelId) }
                    .onFailure { error ->
                        // A capture that outlasts its timeout is a failure; the flash still follows.
                        if (error is CancellationException && error !is TimeoutCancellationException) throw error
                        record("emergency_sos.photo.capture_failed", sosId, channelId, "error" to (error.message.orEmpty()))
                        Log.w(TAG, "SOS photo capture failed: ${error.message}")
                    }
                    .getOrNull()
            }

            if (flashAfterPhoto) {
                // The flash gets what is left of durationMs, but never less than 4200 ms, one full
                // Morse pass. With 10000 ms and a 2500 ms capture, 7500 ms remain. With 5000 ms
                // and 3000 ms elapsed, the 2000 ms left is raised to 4200. The floor at 0 covers a
                // clock that stepped backwards.
                val elapsedMs = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L)
                val remainingMs = (durationMs - elapsedMs).coerceAtLeast(FLASH_MIN_REMAINING_MS)
                startFlashMorse(sosId, channelId, remainingMs)
            }

            // startFlashMorse only launches its job, so the upload runs while the torch is
            // flashing.
            photoFile?.let { file -> uploadPhotoFile(session, sosId, channelId, file) }
        }
    }

    private suspend fun capturePhotoToTempFile(sosId: String, channelId: String): File =
        withContext(Dispatchers.IO) {
            // error() throws IllegalStateException, which the caller's runCatching records as
            // capture_failed.
            val cameraId = selectPhotoCameraId() ?: error("no available camera")
            val cameraFacing = cameraFacingLabel(cameraId)
            val size = selectJpegSize(cameraId)
            record(
                "emergency_sos.photo.capture_started",
                sosId,
                channelId,
                "camera_id" to cameraId,
                "camera_facing" to cameraFacing,
                "width" to size.width.toString(),
                "height" to size.height.toString(),
            )
            // Camera and image callbacks run on this dedicated thread, which the finally block
            // shuts down.
            val thread = HandlerThread("EmergencySosCamera").also { it.start() }
            val handler = Handler(thread.looper)
            // One buffered image is enough because exactly one still is requested.
            val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 1)
            val imageDeferred = CompletableDeferred<File>()
            var cameraDevice: CameraDevice? = null
            var captureSession: CameraCaptureSession? = null
            try {
                // The listener copies the JPEG bytes from the first plane into a temp file under
                // cache/emergency-sos and completes the deferred with it. A write error completes
                // the deferred exceptionally, so await rethrows it. The image is always closed to
                // free the reader's single slot.
                imageReader.setOnImageAvailableListener({ reader ->
                    val image = reader.acquireNextImage() ?: return@setOnImageAvailableListener
                    try {
                        val data = image.planes.first().buffer.let { buffer ->
                            ByteArray(buffer.remaining()).also { buffer[it] }
                        }
                        val dir = File(appContext.cacheDir, "emergency-sos").apply { mkdirs() }
                        val file = File.createTempFile("sos-$sosId-", ".jpg", dir).apply {
                            writeBytes(data)
                        }
                        imageDeferred.complete(file)
                    } catch (error: Throwable) {
                        imageDeferred.completeExceptionally(error)
                    } finally {
                        image.close()
                    }
                }, handler)

                // The listener is set before the camera opens, so an image that arrives quickly is
                // not missed.
                cameraDevice = openCameraAwait(cameraManager, cameraId, handler)
                captureSession = createCaptureSessionAwait(cameraDevice, imageReader, handler)
                val request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(imageReader.surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                }
                // No capture callback is passed; the result arrives only through the image
                // listener.
                captureSession.capture(request.build(), null, handler)
                // The 2200 ms timeout covers only the wait for the image, not opening the camera
                // or the session. A TimeoutCancellationException goes back to startPhotoThenFlash,
                // which treats it as a failure.
                withTimeout(PHOTO_CAPTURE_TIMEOUT_MS) { imageDeferred.await() }
                    .also { file ->
                        record(
                            "emergency_sos.photo.captured",
                            sosId,
                            channelId,
                            "camera_id" to cameraId,
                            "camera_facing" to cameraFacing,
                            "size_bytes" to file.length().toString(),
                        )
                    }
            } finally {
                // Resources are released in reverse order of creation, each inside its own
                // runCatching, so one failing close does not skip the others.
                runCatching { captureSession?.close() }
                runCatching { cameraDevice?.close() }
                runCatching { imageReader.close() }
                // quitSafely lets callbacks already queued on the looper finish before the thread
                // ends.
                thread.quitSafely()
            }
        }

    /**
     * The photo is sent as a multipart part named "file". Any failure other than cancellation is
     * only recorded. The temp file is deleted in every case, including cancellation.
     */
    private suspend fun uploadPhotoFile(session: AuthSessionState, sosId: String, channelId: String, file: File) {
        try {
            val part = MultipartBody.Part.createFormData(
                name = "file",
                filename = "sos-$sosId.jpg",
                body = file.asRequestBody("image/jpeg".toMediaType()),
            )
            val response = api.uploadEmergencySosPhoto(sosId, part)
            // The asset id and size come from the parsed response, so a response without data ends
            // in the catch block.
            val data = response.requireData(json)
            record(
                "emergency_sos.photo.uploaded",
                sosId,
                channelId,
                "asset_id" to data.asset.id,
                "size_bytes" to data.asset.sizeBytes.toString(),
                "session_id" to session.sessionId,
            )
            deviceDiagnostics.flushAsync("emergency_sos_photo_uploaded")
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            record("emergency_sos.photo.upload_failed", sosId, channelId, "error" to (error.message.orEmpty()))
            Log.w(TAG, "SOS photo upload failed: ${error.message}")
        } finally {
            file.delete()
        }
    }

    /**
     * Returns "" below API 23 or when no camera reports a flash, and startFlashMorse treats that
     * as unavailable. Any exception while querying cameras also gives "".
     */
    private fun selectFlashCameraId(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return ""
        return runCatching {
            cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }.orEmpty()
        }.getOrDefault("")
    }

    /**
     * Prefers the first back-facing camera, then falls back to the first camera of any facing. A
     * camera whose characteristics throw counts as not back-facing. Returns null when there are no
     * cameras or the list cannot be read.
     */
    private fun selectPhotoCameraId(): String? {
        val ids = runCatching { cameraManager.cameraIdList.toList() }.getOrDefault(emptyList())
        return ids.firstOrNull { id ->
            runCatching {
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }.getOrDefault(false)
        } ?: ids.firstOrNull()
    }

    /**
     * Any lookup failure or unlisted facing value is reported as "unknown".
     */
    private fun cameraFacingLabel(cameraId: String): String =
        runCatching {
            when (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                else -> "unknown"
            }
        }.getOrDefault("unknown")

    /**
     * Picks the largest JPEG size within 800×600, else the smallest size offered, else 640×480.
     * From 1920×1080, 800×600 and 640×480 it picks 800×600; from only 1920×1080 and 1280×720 it
     * picks 1280×720. An exception while reading characteristics is not caught here, so the
     * capture fails.
     */
    private fun selectJpegSize(cameraId: String): Size {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty()
        return sizes
            .filter { it.width <= PHOTO_MAX_WIDTH && it.height <= PHOTO_MAX_HEIGHT }
            .maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
            ?: Size(640, 480)
    }

    /**
     * Does nothing below API 23 or for a blank id. If setTorchMode throws, activeTorchCameraId
     * keeps its previous value.
     */
    private fun setTorch(cameraId: String, enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraId.isNotBlank()) {
            cameraManager.setTorchMode(cameraId, enabled)
            activeTorchCameraId = if (enabled) cameraId else ""
        }
    }

    /**
     * Turns the camera open callback into a suspend call. If the caller is cancelled, any camera
     * already opened is closed. A camera that opens after cancellation is closed at once. A
     * disconnect or error fails the wait only while it is still pending, and always closes the
     * device. An exception thrown by openCamera itself is passed to the caller.
     */
    private suspend fun openCameraAwait(
        manager: CameraManager,
        cameraId: String,
        handler: Handler,
    ): CameraDevice =
        suspendCancellableCoroutine { continuation ->
            var openedCamera: CameraDevice? = null
            continuation.invokeOnCancellation {
                openedCamera?.close()
            }
            try {
                manager.openCamera(
                    cameraId,
                    object : CameraDevice.StateCallback() {
                        override fun onOpened(cameraDevice: CameraDevice) {
                            openedCamera = cameraDevice
                            if (continuation.isActive) {
                                continuation.resume(cameraDevice)
                            } else {
                                cameraDevice.close()
                            }
                        }

                        override fun onDisconnected(cameraDevice: CameraDevice) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(IllegalStateException("camera disconnected"))
                            }
                            cameraDevice.close()
                        }

                        override fun onError(cameraDevice: CameraDevice, error: Int) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(IllegalStateException("camera error $error"))
                            }
                            cameraDevice.close()
                        }
                    },
                    handler,
                )
            } catch (error: Throwable) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }

    /**
     * Same pattern for the capture session: a session that is configured after cancellation is
     * closed, and a failed configuration closes its session. The deprecated overload that takes a
     * list of surfaces is used.
     */
    private suspend fun createCaptureSessionAwait(
        camera: CameraDevice,
        imageReader: ImageReader,
        handler: Handler,
    ): CameraCaptureSession =
        suspendCancellableCoroutine { continuation ->
            var openedSession: CameraCaptureSession? = null
            continuation.invokeOnCancellation {
                openedSession?.close()
            }
            @Suppress("DEPRECATION")
            camera.createCaptureSession(
                listOf(imageReader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        openedSession = session
                        if (continuation.isActive) {
                            continuation.resume(session)
                        } else {
                            session.close()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(IllegalStateException("camera capture session configure failed"))
                        }
                        session.close()
                    }
                },
                handler,
            )
        }

    /**
     * Each payload carries sos_id and channel_id first, then the extra pairs in the order given.
     */
    private fun record(eventType: String, sosId: String, channelId: String, vararg values: Pair<String, String>) {
        deviceDiagnostics.record(
            eventType,
            payload = buildJsonObject {
                put("sos_id", sosId)
                put("channel_id", channelId)
                values.forEach { (key, value) -> put(key, value) }
            },
        )
    }

    /**
     * The Morse timing uses a 150 ms unit: dashes and letter gaps are three units, and the pause
     * between cycles is six units.
     */
    private companion object {
        const val TAG = "EmergencySosActions"
        const val DOT_MS = 150L
        const val DASH_MS = 450L
        const val SYMBOL_GAP_MS = 150L
        const val LETTER_GAP_MS = 450L
        const val MORSE_CYCLE_GAP_MS = 900L
        const val PHOTO_CAPTURE_TIMEOUT_MS = 2_200L
        const val PHOTO_MAX_WIDTH = 800
        const val PHOTO_MAX_HEIGHT = 600
        const val FLASH_MIN_REMAINING_MS = 4_200L
    }
}
