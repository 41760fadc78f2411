package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class VoiceCallPanel(
    @JvmField val state: VoiceCallUiState,
    @JvmField val currentUserId: String,
    @JvmField val incoming: Boolean,
    @JvmField val compact: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val onAnswer: (String) -> Unit,
    @JvmField val onDecline: (String) -> Unit,
    @JvmField val onHangup: (String) -> Unit,
    @JvmField val onSpeakerChange: (Boolean) -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changedNow: Int) {
        voiceCallPanel(state, currentUserId, incoming, compact, modifier, onAnswer, onDecline, onHangup, onSpeakerChange, changed, changed1, composer, changedNow)
    }
}
