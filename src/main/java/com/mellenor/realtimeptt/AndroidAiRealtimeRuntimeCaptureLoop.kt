package com.mellenor.realtimeptt

import android.media.AudioRecord
import com.mellenor.realtimeptt.AndroidAiRealtimeRuntime.ActiveAiRealtimeSession
import kotlinx.coroutines.flow.update
import okio.ByteString

internal suspend fun AndroidAiRealtimeRuntime.captureLoop(
    frameBytes: Int,
    audioRecord: AudioRecord,
    session: ActiveAiRealtimeSession,
    encoder: AiOpusEncoder,
) {
    val pcmFrame = ByteArray(frameBytes)
    try {
        audioRecord.startRecording()
        mutableState.update {
            it.copy(
                status = if (session.mode == "push_to_talk") "talking" else "listening",
                sendingAudio = true,
                listening = true,
            )
        }
        // Capture ends when another session replaces this one, the capture job is cancelled, the
        // recorder fails, or the push-to-talk button is released in push_to_talk mode.
        while (
            synchronized(lock) { activeSession === session } &&
            session.captureJob?.isActive == true &&
            (session.mode != "push_to_talk" || pushToTalkHeld)
        ) {
            val read = audioRecord.read(pcmFrame, 0, pcmFrame.size)
            // A negative count is the recorder's error code: capture has failed.
            if (read < 0) error("AudioRecord read failed: $read")
            // Only complete PCM frames are handed to the encoder.
            if (read != pcmFrame.size) continue
            // One full PCM frame may yield zero or several complete packets.
            val completePackets = encoder.encode(pcmFrame, read)
            for (packet in completePackets) {
                session.webSocket.send(ByteString.of(*packet))
            }
        }
    } catch (error: Throwable) {
        // Failures from a session that has already been replaced are not reported.
        if (synchronized(lock) { activeSession === session }) {
            publishError(error, "ai.capture_failed")
        }
    } finally {
        // Each cleanup step is wrapped so a throwing stop still lets both releases run.
        runCatching { audioRecord.stop() }
        runCatching { audioRecord.release() }
        encoder.release()
        // Only the still-active session clears the flag, so a newer session's state is not
        // overwritten.
        if (synchronized(lock) { activeSession === session }) {
            mutableState.update { it.copy(listening = false) }
        }
    }
}
