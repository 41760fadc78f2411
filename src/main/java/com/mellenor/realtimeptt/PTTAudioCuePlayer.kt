/*
 * Plays short push-to-talk tones through ToneGenerator, with the stream and playback mode chosen
 * once from a terminal product profile. For the DTMF and media strategies, one shared generator is
 * created lazily under the lock and reused, and each cue cuts off the one before it. For the alarm
 * one-shot strategy, each cue gets its own generator. That generator is built on a dedicated
 * audio-priority handler thread and released after its tone plus a grace period. release() marks
 * the player released, stops and frees every generator under the lock, then quits the thread, so
 * later play calls return silently.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

class PTTAudioCuePlayer {
    private val audioManager: AudioManager
    /**
     * Guards toneGenerator and oneShotGenerators, which are touched both by caller threads and by
     * the cue thread.
     */
    private val lock = Any()
    private val profileId: String
    private val audiblePttCues: Boolean
    private val cueStrategy: TerminalCueStrategy
    private val streamType: Int
    private val streamLabel: String
    private val oneShotTone: Boolean
    /**
     * Non-null only for the one-shot strategy, and cueHandler follows it: every other strategy
     * plays on the caller's thread.
     */
    private val cueThread: HandlerThread?
    private val cueHandler: Handler?
    private val oneShotGenerators = mutableSetOf<ToneGenerator>()
    /**
     * Counts every cue that passes the released check; it only tags log lines so one cue can be
     * followed across them.
     */
    private val cueSequence = AtomicLong(0)

    /**
     * Read without the lock as a fast exit; paths that touch generators read it again inside the
     * lock, because release() may run in between.
     */
    @Volatile
    private var released = false

    /**
     * The shared generator of the non-one-shot path; only read or written while holding lock.
     */
    private var toneGenerator: ToneGenerator? = null

    constructor(
        context: Context,
        terminalProductProfile: TerminalProductProfile = TerminalProductProfileResolver.resolve()
    ) {
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        profileId = terminalProductProfile.id
        audiblePttCues = terminalProductProfile.audio.audiblePttCues
        cueStrategy = terminalProductProfile.audio.cueStrategy
        // Exhaustive over the enum, so a new strategy needs a branch here and in streamLabel
        // below.
        streamType = when (cueStrategy) {
            TerminalCueStrategy.DTMF_TONE -> AudioManager.STREAM_DTMF
            TerminalCueStrategy.ALARM_TONE_ONESHOT -> AudioManager.STREAM_ALARM
            TerminalCueStrategy.MEDIA_TONE -> AudioManager.STREAM_MUSIC
        }
        streamLabel = when (cueStrategy) {
            TerminalCueStrategy.DTMF_TONE -> "dtmf"
            TerminalCueStrategy.ALARM_TONE_ONESHOT -> "alarm"
            TerminalCueStrategy.MEDIA_TONE -> "music"
        }
        oneShotTone = cueStrategy == TerminalCueStrategy.ALARM_TONE_ONESHOT
        // The thread is started before its looper is read, because HandlerThread only has a looper
        // once it runs.
        cueThread = if (oneShotTone) {
            HandlerThread("PTTAudioCuePlayer-$profileId", Process.THREAD_PRIORITY_AUDIO).apply { start() }
        } else {
            null
        }
        cueHandler = cueThread?.looper?.let { looper -> Handler(looper) }
    }

    /**
     * Honors audiblePttCues, as does playReleaseCue; playDirectIncomingCue below has no such
     * check.
     */
    fun playPressCue() {
        if (!audiblePttCues) {
            Log.i("PTTAudioCuePlayer", "Skipping PTT press cue profile=$profileId reason=audible_ptt_cues_disabled")
            return
        }
        playTone("press", ToneGenerator.TONE_PROP_BEEP, PRESS_DURATION_MS)
    }

    fun playReleaseCue() {
        if (!audiblePttCues) {
            Log.i("PTTAudioCuePlayer", "Skipping PTT release cue profile=$profileId reason=audible_ptt_cues_disabled")
            return
        }
        playTone("release", ToneGenerator.TONE_PROP_ACK, RELEASE_DURATION_MS)
    }

    fun playDirectIncomingCue() {
        playTone("direct_incoming", ToneGenerator.TONE_PROP_BEEP2, DIRECT_INCOMING_DURATION_MS)
    }

    /**
     * A second call returns at once; the generators are torn down under the lock so no cue can
     * start on one mid-release.
     */
    fun release() {
        if (released) {
            return
        }
        released = true
        synchronized(lock) {
            runCatching {
                toneGenerator?.stopTone()
            }
            runCatching {
                toneGenerator?.release()
            }
            toneGenerator = null
            oneShotGenerators.forEach { generator ->
                runCatching { generator.stopTone() }
                runCatching { generator.release() }
            }
            oneShotGenerators.clear()
        }
        // The quit is posted so one-shot tasks already queued run first and see released;
        // quitSafely drops delayed cleanups not yet due, whose generators were already freed
        // above. Without a handler, the elvis branch is reached, and cueThread is null too.
        cueHandler?.post {
            cueThread?.quitSafely()
        } ?: cueThread?.quitSafely()
    }

    private fun playTone(
        kind: String,
        toneType: Int,
        durationMs: Int
    ) {
        if (released) {
            return
        }
        // Taken before the strategy split, so both paths number cues from one sequence.
        val sequence = cueSequence.incrementAndGet()
        if (oneShotTone) {
            playOneShotTone(sequence, kind, toneType, durationMs)
            return
        }
        synchronized(lock) {
            if (released) {
                return
            }
            // A failure to create the generator leaves toneGenerator null, so the next cue tries
            // to create it again.
            runCatching {
                val generator = getToneGeneratorLocked()
                ensureAudibleCueVolume()
                // Stopping first makes a quick press after a release restart cleanly instead of
                // overlapping the tone still playing.
                generator.stopTone()
                val started = generator.startTone(toneType, durationMs)
                if (started) {
                    Log.i("PTTAudioCuePlayer", "Started PTT $kind cue seq=$sequence durationMs=$durationMs profile=$profileId strategy=$cueStrategy stream=$streamLabel volume=${streamVolumeLabel()}")
                } else {
                    Log.w("PTTAudioCuePlayer", "ToneGenerator refused PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel volume=${streamVolumeLabel()}")
                }
            }.onFailure { error ->
                Log.w("PTTAudioCuePlayer", "Failed to play PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel: ${error.message}")
            }
        }
    }

    private fun ensureAudibleCueVolume() {
        // Only the DTMF strategy touches volumes, and it raises both the DTMF and voice-call
        // streams.
        if (cueStrategy != TerminalCueStrategy.DTMF_TONE) {
            return
        }
        ensureMinimumStreamVolume(AudioManager.STREAM_DTMF, "dtmf")
        ensureMinimumStreamVolume(AudioManager.STREAM_VOICE_CALL, "voice_call")
    }

    private fun ensureMinimumStreamVolume(audioStreamType: Int, label: String) {
        runCatching {
            val maxVolume = audioManager.getStreamMaxVolume(audioStreamType)
            // This return leaves the whole method, because runCatching is inline.
            if (maxVolume <= 0) {
                return
            }
            val currentVolume = audioManager.getStreamVolume(audioStreamType)
            // For a max of 15, 15*60/100 = 9; for a max of 1, 60/100 = 0 is raised to 1, so a cue
            // stream is never set to silent. The volume is only raised, never lowered, and flag 0
            // shows no volume UI.
            val minimumAudibleVolume = (maxVolume * MIN_CUE_VOLUME_PERCENT / 100).coerceAtLeast(1)
            if (currentVolume >= minimumAudibleVolume) {
                return
            }
            audioManager.setStreamVolume(audioStreamType, minimumAudibleVolume, 0)
            Log.i(
                "PTTAudioCuePlayer",
                "Raised PTT cue stream volume profile=$profileId strategy=$cueStrategy stream=$label from=$currentVolume to=$minimumAudibleVolume max=$maxVolume"
            )
        }.onFailure { error ->
            Log.w("PTTAudioCuePlayer", "Failed to raise PTT cue stream volume profile=$profileId strategy=$cueStrategy stream=$label: ${error.message}")
        }
    }

    private fun playOneShotTone(
        sequence: Long,
        kind: String,
        toneType: Int,
        durationMs: Int
    ) {
        // Taken on the caller's thread, so queueDelayMs shows how long the task waited behind
        // earlier cues.
        val postedAtMs = SystemClock.elapsedRealtime()
        val handler = cueHandler ?: run {
            Log.w("PTTAudioCuePlayer", "Failed to play PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel: missing handler")
            return
        }
        handler.post {
            // release() may have run after this task was posted.
            if (released) {
                return@post
            }
            val generator = runCatching {
                ToneGenerator(streamType, TONE_VOLUME)
            }.onFailure { error ->
                Log.w("PTTAudioCuePlayer", "Failed to create one-shot PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel: ${error.message}")
            }.getOrNull() ?: return@post
            // release() may have cleared the set since the check above; the new generator is freed
            // here instead of being added and leaked.
            synchronized(lock) {
                if (released) {
                    runCatching { generator.release() }
                    return@post
                }
                oneShotGenerators.add(generator)
            }
            // A start that throws counts as refused, but the generator stays in the set and is
            // still cleaned up below.
            val started = runCatching {
                generator.startTone(toneType, durationMs)
            }.onFailure { error ->
                Log.w("PTTAudioCuePlayer", "Failed to start one-shot PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel: ${error.message}")
            }.getOrDefault(false)
            val queueDelayMs = SystemClock.elapsedRealtime() - postedAtMs
            if (started) {
                Log.i("PTTAudioCuePlayer", "Started one-shot PTT $kind cue seq=$sequence durationMs=$durationMs profile=$profileId strategy=$cueStrategy stream=$streamLabel volume=${streamVolumeLabel()} queueDelayMs=$queueDelayMs activeOneShot=${activeOneShotCount()}")
            } else {
                Log.w("PTTAudioCuePlayer", "ToneGenerator refused one-shot PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel volume=${streamVolumeLabel()} queueDelayMs=$queueDelayMs activeOneShot=${activeOneShotCount()}")
            }
            // The cleanup runs durationMs plus the grace period after the start: press is 120 + 80
            // = 200 ms. Stop and release happen outside the lock and are wrapped, so running them
            // on a generator release() already freed only fails quietly.
            handler.postDelayed(
                {
                    synchronized(lock) {
                        oneShotGenerators.remove(generator)
                    }
                    runCatching { generator.stopTone() }
                    runCatching { generator.release() }
                    Log.i("PTTAudioCuePlayer", "Released one-shot PTT $kind cue seq=$sequence profile=$profileId strategy=$cueStrategy stream=$streamLabel activeOneShot=${activeOneShotCount()}")
                },
                (durationMs + ONE_SHOT_RELEASE_GRACE_MS).toLong()
            )
        }
    }

    /**
     * Caller must hold lock; the generator is built on first use and kept until release().
     */
    private fun getToneGeneratorLocked(): ToneGenerator {
        return (toneGenerator ?: ToneGenerator(streamType, TONE_VOLUME).also {
            toneGenerator = it
            Log.i("PTTAudioCuePlayer", "Initialized PTT cue generator profile=$profileId strategy=$cueStrategy stream=$streamLabel volume=${streamVolumeLabel()}")
        })
    }

    /**
     * Yields "current/max" for the cue stream, or "unknown" if AudioManager throws.
     */
    private fun streamVolumeLabel(): String {
        return runCatching {
            "${audioManager.getStreamVolume(streamType)}/${audioManager.getStreamMaxVolume(streamType)}"
        }.getOrDefault("unknown")
    }

    private fun activeOneShotCount(): Int {
        return synchronized(lock) {
            oneShotGenerators.size
        }
    }

    /**
     * Durations are in milliseconds; TONE_VOLUME is the ToneGenerator volume on its 0–100 scale.
     */
    companion object {
        private const val PRESS_DURATION_MS = 120
        private const val RELEASE_DURATION_MS = 100
        private const val DIRECT_INCOMING_DURATION_MS = 180
        private const val MIN_CUE_VOLUME_PERCENT = 60
        private const val TONE_VOLUME = 85
        private const val ONE_SHOT_RELEASE_GRACE_MS = 80
    }
}
