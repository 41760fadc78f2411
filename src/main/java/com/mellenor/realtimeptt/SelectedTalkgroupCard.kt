package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class SelectedTalkgroupCard(
    @JvmField val talkgroups: List<*>,
    @JvmField val talkgroup: TalkgroupSummary,
    @JvmField val selectedChannelId: String,
    @JvmField val connection: PTTConnectionSnapshot,
    @JvmField val talking: Boolean,
    @JvmField val talkReady: Boolean,
    @JvmField val talkerLabel: String,
    @JvmField val microphone: MicrophonePresentationState,
    @JvmField val audioLevel: PTTAudioLevelSnapshot,
    @JvmField val participants: Int,
    @JvmField val expanded: Boolean,
    @JvmField val statusText: String,
    @JvmField val onReceiveEnabledChange: (Boolean) -> Unit,
    @JvmField val onToggleList: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Captured values, including the PTTAudioLevelSnapshot in audioLevel, are fixed at construction; a
     * newer snapshot reaches the body only through a new instance of this class.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        selectedTalkgroupCard(talkgroups, talkgroup, selectedChannelId, connection, talking, talkReady, talkerLabel, microphone, audioLevel, participants, expanded, statusText, onReceiveEnabledChange, onToggleList, changed, changed1, composer, changedNow)
    }
}
