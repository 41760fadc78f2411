package com.mellenor.realtimeptt

import android.view.MotionEvent

/**
 * Holds the values captured by a touch-event lambda of PTTApp and forwards them,
 * together with the event, to the lambda body.
 */
class PTTAppKtLambda44(
    @JvmField val waitingCallDraft: Boolean,
    @JvmField val svgPath: VoiceMessageRecordingUiState,
    @JvmField val remotePeerUserId: Boolean,
    @JvmField val then: () -> Unit,
    @JvmField val coordinator: () -> Unit,
    @JvmField val state: () -> Unit,
    @JvmField val screenWidthPx: androidx.compose.runtime.MutableState<Any?>
) : Function1<MotionEvent, Boolean> {
    /**
     * Returns the body's Boolean unchanged; for a MotionEvent handler, true conventionally marks
     * the event as consumed.
     */
    override fun invoke(event: MotionEvent): Boolean {
        // then, coordinator and state are all () -> Unit, so their order matters.
        return pttAppLambda44(waitingCallDraft, svgPath, remotePeerUserId, then, coordinator, state, screenWidthPx, event);
    }
}
