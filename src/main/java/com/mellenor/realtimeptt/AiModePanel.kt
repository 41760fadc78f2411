package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class AiModePanel(
    @JvmField val state: AiModeUiState,
    @JvmField val compact: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val onClose: () -> Unit,
    @JvmField val onSendChat: () -> Unit,
    @JvmField val onTabChange: (AiModeTab) -> Unit,
    @JvmField val onHoldingChange: (Boolean) -> Unit,
    @JvmField val onRealtimeChange: (Boolean) -> Unit,
    @JvmField val onSpeakerChange: (Boolean) -> Unit,
    @JvmField val onDraftChange: (String) -> Unit,
    @JvmField val onRefresh: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changedNow: Int) {
        aiModePanel(state, compact, modifier, onClose, onSendChat, onTabChange, onHoldingChange, onRealtimeChange, onSpeakerChange, onDraftChange, onRefresh, changed, changed1, changed2, composer, changedNow)
    }
}
