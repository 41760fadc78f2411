/*
 * Keeps standalone voice-call media in step with the chosen call. For an audio call, it pauses
 * PTT, applies the speaker setting and starts the call runtime on the IO dispatcher. For anything
 * else, it stops call media and resumes PTT for the earlier call. Progress shows in the shared UI
 * state as a media status that moves from connecting to active or failed. On failure, the call
 * runtime is stopped, PTT is resumed for that call, and the stored media target id is cleared if
 * it still names this call.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun PTTAppViewModel.syncVoiceCallMediaForState(
    target: VoiceCallSummary?,
    source: String,
    previousTargetCallId: String
) {
    // Only audio calls get standalone media; anything else releases it and hands audio back to PTT.
    if (target == null || target.mediaProfile != "audio") {
        voiceCallRuntime.stop(source)
        // PTT resume is skipped when the earlier call id is blank.
        if (previousTargetCallId.isNotBlank()) {
            pttRuntime.resumeAfterStandaloneVoiceCall(previousTargetCallId, source)
        }
        mutableUiState.update { current ->
            current.copy(
                voiceCalls = current.voiceCalls.copy(
                    mediaStatus = ""
                )
            )
        }
        return
    }
    mutableUiState.update { current ->
        current.copy(
            voiceCalls = current.voiceCalls.copy(
                mediaStatus = appContext.getString(R.string.voice_call_media_connecting),
                errorMessage = ""
            )
        )
    }
    // Any throw from the pause, speaker or start step ends up in onFailure; cancellation is
    // rethrown there so the coroutine still cancels.
    runCatching {
        pttRuntime.pauseForStandaloneVoiceCall(target.id)
        voiceCallRuntime.setSpeakerEnabled(mutableUiState.value.voiceCalls.speakerEnabled)
        withContext(Dispatchers.IO) {
            voiceCallRuntime.start(target)
        }
    }.onSuccess {
        mutableUiState.update { current ->
            current.copy(
                voiceCalls = current.voiceCalls.copy(
                    mediaStatus = appContext.getString(R.string.voice_call_media_active),
                    errorMessage = ""
                )
            )
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        val message = appContext.productSafeErrorMessage(
            error,
            ProductErrorContext.VOICE_CALL,
            R.string.voice_call_media_failed
        )
        voiceCallRuntime.stop("media_failed")
        pttRuntime.resumeAfterStandaloneVoiceCall(target.id, "media_failed")
        // Cleared only when it still names this call, so a different target set meanwhile is kept.
        if (voiceCallMediaTargetCallId == target.id) {
            voiceCallMediaTargetCallId = ""
        }
        mutableUiState.update { current ->
            current.copy(
                voiceCalls = current.voiceCalls.copy(
                    mediaStatus = appContext.getString(R.string.voice_call_media_failed),
                    errorMessage = message
                )
            )
        }
    }
}
