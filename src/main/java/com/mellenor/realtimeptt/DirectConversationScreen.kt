package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.feature.messaging.MessageSummary
import com.mellenor.realtimeptt.feature.messaging.TiandituLocationConfigSummary
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class DirectConversationScreen(
    @JvmField val state: DirectConversationUiState,
    @JvmField val currentUserId: String,
    @JvmField val terminal: PTTTerminalState,
    @JvmField val connection: PTTConnectionSnapshot,
    @JvmField val locationConfig: TiandituLocationConfigSummary,
    @JvmField val compact: Boolean,
    @JvmField val locationAllowed: Boolean,
    @JvmField val screenPttVisible: Boolean,
    @JvmField val onClose: () -> Unit,
    @JvmField val onSendText: () -> Unit,
    @JvmField val onDraftChange: (String) -> Unit,
    @JvmField val onInputModeChange: (DirectConversationInputMode) -> Unit,
    @JvmField val onStartRecording: () -> Unit,
    @JvmField val onSendRecording: () -> Unit,
    @JvmField val onCancelRecording: () -> Unit,
    @JvmField val onSendLocation: () -> Unit,
    @JvmField val onPlayVoice: (MessageSummary) -> Unit,
    @JvmField val onTalkStart: () -> Unit,
    @JvmField val onTalkStop: () -> Unit,
    @JvmField val onOpenMap: (MessageSummary) -> Unit,
    @JvmField val onCloseMap: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The captured fields are fixed when this object is built, so every invocation passes the same
     * values; only composer and changedNow differ between calls.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        directConversationScreen(state, currentUserId, terminal, connection, locationConfig, compact, locationAllowed, screenPttVisible, onClose, onSendText, onDraftChange, onInputModeChange, onStartRecording, onSendRecording, onCancelRecording, onSendLocation, onPlayVoice, onTalkStart, onTalkStop, onOpenMap, onCloseMap, changed, changed1, changed2, composer, changedNow)
    }
}
