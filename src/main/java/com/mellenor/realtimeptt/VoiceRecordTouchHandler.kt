package com.mellenor.realtimeptt

import android.view.MotionEvent
import androidx.compose.runtime.MutableState

/**
 * Holds the values captured by a touch-event lambda of PTTApp and forwards them,
 * together with the event, to the lambda body.
 */
class VoiceRecordTouchHandler(
    @JvmField val enabled: Boolean,
    @JvmField val recording: VoiceMessageRecordingUiState,
    @JvmField val compact: Boolean,
    @JvmField val onStart: () -> Unit,
    @JvmField val onSend: () -> Unit,
    @JvmField val onCancel: () -> Unit,
    @JvmField val downY: MutableState<Float?>
) : Function1<MotionEvent, Boolean> {
    /**
     * Returns the body's Boolean unchanged; for a MotionEvent handler, true conventionally marks
     * the event as consumed.
     */
    override fun invoke(event: MotionEvent): Boolean {
        return voiceRecordTouch(enabled, recording, compact, onStart, onSend, onCancel, downY, event)
    }
}
