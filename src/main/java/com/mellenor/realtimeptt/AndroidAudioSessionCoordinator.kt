/*
 * Ties a shared session arbiter to Android audio focus, call audio mode and speaker routing, so
 * every grant or release of a session lease is followed by a reconcile step that brings the
 * platform audio state in line with the leases still active. acquire, the release methods and the
 * focus-loss listener all change the arbiter and the focus and mode fields under one lock, then
 * call reconcileAudioFocusLocked. That method switches call mode on or off and requests, keeps or
 * abandons focus, picking usage, stream and gain from the active owners. Preemption callbacks are
 * stored per lease id, removed while the lock is held, and posted to the main thread only after it
 * is released.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.mellenor.realtimeptt.core.model.AudioSessionArbiter
import com.mellenor.realtimeptt.core.model.AudioSessionLease
import com.mellenor.realtimeptt.core.model.AudioSessionOwner
import com.mellenor.realtimeptt.core.model.AudioSessionRequest

/**
 * The constructor is private, so instances come only from the companion get, and all callers share
 * one lock, one arbiter and one set of platform audio fields.
 */
internal class AndroidAudioSessionCoordinator private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val arbiter = AudioSessionArbiter({ SystemClock.elapsedRealtime() })
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Maps a lease id to its caller's preemption callback; only leases granted with a non-null
     * onPreempted have an entry, and each entry is removed before it is posted, so a given entry
     * is dispatched only once.
     */
    private val preemptionCallbacks = linkedMapOf<String, () -> Unit>()
    private var focusRequest: AudioFocusRequest? = null
    /**
     * hasAudioFocus, focusUsage and focusStream are set together in requestAudioFocusLocked and
     * cleared together in abandonAudioFocusLocked; reconcile compares them with the desired values
     * to avoid a needless re-request.
     */
    private var hasAudioFocus = false
    private var focusUsage: Int? = null
    private var focusStream: Int? = null
    private var callAudioModeActive = false
    /**
     * The previous mode, device and speakerphone state are captured when call mode is entered and
     * written back when it is left.
     */
    private var previousAudioMode: Int? = null
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    private var previousSpeakerphoneOn: Boolean? = null
    /**
     * Kept across sessions and applied to the route only while callAudioModeActive is true.
     */
    private var voiceCallSpeakerEnabled = false
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        handleAudioFocusChange(focusChange)
    }

    fun acquire(
        request: AudioSessionRequest,
        onPreempted: (() -> Unit)? = null,
    ): AndroidAudioSessionAcquireResult {
        // Callbacks are collected here and posted only after the synchronized block has released
        // the lock.
        val callbacksToDispatch = mutableListOf<() -> Unit>()
        val result = synchronized(lock) {
            // A PhoneCallInterruption owner skips the focus check and goes straight to the
            // arbiter; any other owner, when focus is not yet held, first requests focus for
            // itself alone, and a refusal returns android_audio_focus_denied without consulting
            // the arbiter.
            if (
                request.owner != AudioSessionOwner.PhoneCallInterruption &&
                !hasAudioFocus &&
                !requestAudioFocusLocked(listOf(request.owner))
            ) {
                AndroidAudioSessionAcquireResult(
                    granted = false,
                    lease = null,
                    denialReason = "android_audio_focus_denied",
                )
            } else {
                val decision = arbiter.request(request)
                if (!decision.granted || decision.lease == null) {
                    // Reconcile runs even on denial because focus may have just been requested for
                    // this owner; without it, focus would stay held with no lease behind it.
                    reconcileAudioFocusLocked()
                    AndroidAudioSessionAcquireResult.fromDecision(decision)
                } else {
                    val lease = decision.lease
                    // Leases the arbiter preempted lose their callback entries here, and those
                    // callbacks are queued for dispatch.
                    decision.preempted.forEach { preemptedLease ->
                        preemptionCallbacks.remove(preemptedLease.id)?.let(callbacksToDispatch::add)
                    }
                    // Reconcile runs before the new callback is stored; for example, adding an
                    // AiRealtime lease beside a media-only set switches focus to
                    // USAGE_VOICE_COMMUNICATION with AUDIOFOCUS_GAIN.
                    reconcileAudioFocusLocked()
                    if (onPreempted != null) {
                        preemptionCallbacks[lease.id] = onPreempted
                    }
                    AndroidAudioSessionAcquireResult.fromDecision(decision)
                }
            }
        }
        dispatchPreemptions(callbacksToDispatch)
        return result
    }

    fun release(lease: AudioSessionLease?) {
        // A null lease is ignored, so callers can pass the lease from a denied acquire result
        // directly.
        if (lease == null) {
            return
        }
        synchronized(lock) {
            arbiter.release(lease.id)
            preemptionCallbacks.remove(lease.id)
            reconcileAudioFocusLocked()
        }
    }

    fun release(
        owner: AudioSessionOwner,
        key: String,
    ) {
        synchronized(lock) {
            // When the arbiter returns no lease for this owner and key, only the reconcile step
            // runs.
            arbiter.release(owner, key)?.let { preemptionCallbacks.remove(it.id) }
            reconcileAudioFocusLocked()
        }
    }

    fun releaseOwner(owner: AudioSessionOwner) {
        synchronized(lock) {
            arbiter.releaseOwner(owner).forEach { preemptionCallbacks.remove(it.id) }
            reconcileAudioFocusLocked()
        }
    }

    fun snapshot(): List<AudioSessionLease> = synchronized(lock) {
        arbiter.snapshot().active
    }

    fun setVoiceCallSpeakerEnabled(enabled: Boolean) {
        synchronized(lock) {
            voiceCallSpeakerEnabled = enabled
            // With call mode active the route changes at once; otherwise the stored value is
            // applied the next time reconcile enters call mode.
            applyCallAudioRouteLocked()
        }
    }

    fun isVoiceCallSpeakerEnabled(): Boolean = synchronized(lock) {
        voiceCallSpeakerEnabled
    }

    private fun handleAudioFocusChange(focusChange: Int) {
        // Only permanent and transient loss are handled; can-duck losses and gains return early.
        // On API 26 and later the listener is registered with mainHandler, so there it runs on the
        // main thread.
        if (
            focusChange != AudioManager.AUDIOFOCUS_LOSS &&
            focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) {
            return
        }
        val callbacksToDispatch = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Every lease except PhoneCallInterruption is released and its callback queued; those
            // leases do not depend on focus, so they survive a focus loss.
            arbiter.snapshot().active
                .filter { it.owner != AudioSessionOwner.PhoneCallInterruption }
                .forEach { lease ->
                    arbiter.release(lease.id)
                    preemptionCallbacks.remove(lease.id)?.let(callbacksToDispatch::add)
                }
            // hasAudioFocus is still true here, so reconcile abandons the request and resets the
            // focus fields, and it leaves call mode if only phone-call leases remain.
            reconcileAudioFocusLocked()
        }
        dispatchPreemptions(callbacksToDispatch)
    }

    private fun dispatchPreemptions(callbacks: List<() -> Unit>) {
        // Each callback is posted separately to the main looper, in the order collected, so owners
        // learn of preemption asynchronously.
        callbacks.forEach { callback ->
            mainHandler.post(callback)
        }
    }

    /**
     * With no leases, or only PhoneCallInterruption leases, focus is abandoned; otherwise focus is
     * kept when usage and stream already match, or abandoned and requested again. Gain is not
     * compared because it derives from the same owner test as usage. The returned flag is ignored
     * by every caller.
     */
    private fun reconcileAudioFocusLocked(): Boolean {
        val activeLeases = arbiter.snapshot().active
        if (activeLeases.none { it.owner != AudioSessionOwner.PhoneCallInterruption }) {
            reconcileCallAudioModeLocked(activeLeases)
            abandonAudioFocusLocked()
            return true
        }

        val owners = activeLeases
            .filter { it.owner != AudioSessionOwner.PhoneCallInterruption }
            .map { it.owner }
        // Call mode is reconciled against all leases, including phone-call ones, before focus is
        // touched.
        reconcileCallAudioModeLocked(activeLeases)
        val desiredUsage = preferredFocusUsage(owners)
        val desiredStream = preferredFocusStream(owners)
        if (
            hasAudioFocus &&
            focusUsage == desiredUsage &&
            focusStream == desiredStream
        ) {
            return true
        }

        if (hasAudioFocus) {
            abandonAudioFocusLocked()
        }
        return requestAudioFocusLocked(owners)
    }

    private fun reconcileCallAudioModeLocked(activeLeases: List<AudioSessionLease>) {
        // Call mode is needed when any active lease is VoiceCall, VideoCall or AiRealtime.
        val requiresCallMode = activeLeases.any { lease ->
            requiresCallAudioFocus(lease.owner)
        }
        if (requiresCallMode) {
            // The prior state is saved only on the first transition, so later reconciles do not
            // overwrite it with call-mode values.
            if (!callAudioModeActive) {
                previousAudioMode = audioManager.mode
                previousCommunicationDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.communicationDevice
                } else {
                    null
                }
                @Suppress("DEPRECATION")
                previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
                callAudioModeActive = true
            }
            // A failure to set the mode is only logged, and the route is still applied.
            if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                runCatching {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    Log.i(
                        "AndroidAudioSession",
                        "audio mode entered MODE_IN_COMMUNICATION previous=${previousAudioMode ?: AudioManager.MODE_NORMAL}",
                    )
                }.onFailure { error ->
                    Log.w("AndroidAudioSession", "failed to enter MODE_IN_COMMUNICATION: ${error.message}")
                }
            }
            applyCallAudioRouteLocked()
            return
        }

        if (!callAudioModeActive) {
            return
        }
        // The route is restored before the mode; the saved mode falls back to MODE_NORMAL when
        // none was captured.
        restoreCallAudioRouteLocked()
        val restoredMode = previousAudioMode ?: AudioManager.MODE_NORMAL
        runCatching {
            audioManager.mode = restoredMode
            Log.i("AndroidAudioSession", "audio mode restored mode=$restoredMode")
        }.onFailure { error ->
            Log.w("AndroidAudioSession", "failed to restore audio mode=$restoredMode: ${error.message}")
        }
        previousAudioMode = null
        callAudioModeActive = false
    }

    private fun applyCallAudioRouteLocked() {
        if (!callAudioModeActive) {
            return
        }
        // On API 31 and later, the speaker or earpiece is chosen from the available communication
        // devices; when no device matches, or setCommunicationDevice fails or returns false, the
        // code falls through to setSpeakerphoneCompat, which is the only path below API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val desiredType = if (voiceCallSpeakerEnabled) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            val desiredDevice = audioManager.availableCommunicationDevices
                .firstOrNull { it.type == desiredType }
            if (desiredDevice != null) {
                val applied = runCatching { audioManager.setCommunicationDevice(desiredDevice) }
                    .onFailure { error ->
                        Log.w("AndroidAudioSession", "failed to set communication device type=$desiredType: ${error.message}")
                    }
                    .getOrDefault(false)
                if (applied) {
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = voiceCallSpeakerEnabled
                    return
                }
            }
        }
        setSpeakerphoneCompat(voiceCallSpeakerEnabled)
    }

    private fun restoreCallAudioRouteLocked() {
        // The saved device is restored; if none was saved or the restore failed, the communication
        // device is cleared instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val restored = previousCommunicationDevice?.let { device ->
                runCatching { audioManager.setCommunicationDevice(device) }
                    .onFailure { error ->
                        Log.w("AndroidAudioSession", "failed to restore communication device: ${error.message}")
                    }
                    .getOrDefault(false)
            } ?: false
            if (!restored) {
                runCatching { audioManager.clearCommunicationDevice() }
                    .onFailure { error ->
                        Log.w("AndroidAudioSession", "failed to clear communication device: ${error.message}")
                    }
            }
        }
        // Speakerphone is restored on every API level, then the saved values are cleared for the
        // next call-mode entry.
        previousSpeakerphoneOn?.let(::setSpeakerphoneCompat)
        previousCommunicationDevice = null
        previousSpeakerphoneOn = null
    }

    private fun setSpeakerphoneCompat(enabled: Boolean) {
            runCatching {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = enabled
            }.onFailure { error ->
                Log.w("AndroidAudioSession", "failed to set speakerphone enabled=$enabled: ${error.message}")
            }
    }

    private fun requestAudioFocusLocked(owners: Collection<AudioSessionOwner>): Boolean {
        val usage = preferredFocusUsage(owners)
        val streamType = preferredFocusStream(owners)
        val focusGain = preferredFocusGain(owners)
        // On API 26 and later the request is stored only when granted, because
        // abandonAudioFocusRequest needs that same object; older versions use the stream-based
        // call.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val request = AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusChangeListener, mainHandler)
                .setWillPauseWhenDucked(true)
                .build()
            val result = audioManager.requestAudioFocus(request)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusRequest = request
            }
            result
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(focusChangeListener, streamType, focusGain)
        }
        // Both branches update the cached focus fields the same way, and a refused request clears
        // them.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (hasAudioFocus) {
            focusUsage = usage
            focusStream = streamType
        } else {
            focusRequest = null
            focusUsage = null
            focusStream = null
        }
        return hasAudioFocus
    }

    private fun abandonAudioFocusLocked() {
        // Does nothing when focus is not held.
        if (!hasAudioFocus) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { request ->
                audioManager.abandonAudioFocusRequest(request)
            }
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
        hasAudioFocus = false
        focusUsage = null
        focusStream = null
    }

    private fun preferredFocusUsage(owners: Collection<AudioSessionOwner>): Int {
        // Any call-style owner selects voice communication; every other owner set gets
        // USAGE_MEDIA.
        return if (owners.any { requiresCallAudioFocus(it) }) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        } else {
            AudioAttributes.USAGE_MEDIA
        }
    }

    private fun preferredFocusStream(owners: Collection<AudioSessionOwner>): Int {
        return if (owners.any { requiresCallAudioFocus(it) }) {
            AudioManager.STREAM_VOICE_CALL
        } else {
            AudioManager.STREAM_MUSIC
        }
    }

    private fun preferredFocusGain(owners: Collection<AudioSessionOwner>): Int {
        // Call-style owners hold focus with AUDIOFOCUS_GAIN, and the rest request
        // AUDIOFOCUS_GAIN_TRANSIENT.
        return if (owners.any { requiresCallAudioFocus(it) }) {
            AudioManager.AUDIOFOCUS_GAIN
        } else {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        }
    }

    private fun requiresCallAudioFocus(owner: AudioSessionOwner): Boolean {
        // This one test drives call mode, focus usage, stream and gain; PhoneCallInterruption is
        // not in the set.
        return owner == AudioSessionOwner.VoiceCall ||
            owner == AudioSessionOwner.VideoCall ||
            owner == AudioSessionOwner.AiRealtime
    }

    companion object {
        @Volatile
        private var instance: AndroidAudioSessionCoordinator? = null

        fun get(context: Context): AndroidAudioSessionCoordinator {
            // Double-checked creation: the volatile read skips locking once the instance exists,
            // and only the first caller's context is used, through its application context.
            return instance ?: synchronized(this) {
                instance ?: AndroidAudioSessionCoordinator(context).also {
                    instance = it
                }
            }
        }
    }
}
