package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

// Forwards the captured arguments, their change flags and the composer to the recomposition body.
internal class RoundWatchHomeScreen(private val talkgroups: List<TalkgroupSummary>, private val talkgroup: TalkgroupSummary?, private val status: String, private val connection: PTTConnectionSnapshot, private val connected: Boolean, private val enabled: Boolean, private val selectable: Boolean, private val inputMode: ScreenPttInputMode, private val talkerLabel: String, private val microphone: MicrophonePresentationState, private val audioLevel: PTTAudioLevelSnapshot, private val levelPercent: Int, private val entries: List<RotorDisplayEntry>, private val talking: Boolean, private val notice: String?, private val loading: Boolean, private val rosterError: String?, private val onRetry: () -> Unit, private val screenPttVisible: Boolean, private val onSelect: (TalkgroupSummary) -> Unit, private val expanded: Boolean, private val onExpand: (Boolean) -> Unit, private val onCollapse: (Boolean) -> Unit, private val onAction: (RotorAction, Int) -> Unit, private val onPress: (Boolean) -> Unit, private val onRelease: (Boolean) -> Unit, private val onCancel: () -> Unit, private val onReceiveEnabledChange: (Boolean) -> Unit, private val onDismiss: () -> Unit, private val changed: Int, private val changed1: Int, private val changed2: Int) : Function2<Composer, @ParameterName(name = "changedNow") Int, Unit> {
    /**
     * changedNow carries the flags for this call only; the three captured flag words come from the
     * enclosing call.
     */
    public override fun invoke(composer: Composer, changedNow: Int) {
        roundWatchHomeScreen(talkgroups, talkgroup, status, connection, connected, enabled, selectable, inputMode, talkerLabel, microphone, audioLevel, levelPercent, entries, talking, notice, loading, rosterError, onRetry, screenPttVisible, onSelect, expanded, onExpand, onCollapse, onAction, onPress, onRelease, onCancel, onReceiveEnabledChange, onDismiss, changed, changed1, changed2, composer, changedNow)
    }
}
