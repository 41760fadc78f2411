package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class AnetcallFieldHome(
    @JvmField val talkgroups: List<*>,
    @JvmField val selected: TalkgroupSummary,
    @JvmField val talkerLabel: String,
    @JvmField val connection: PTTConnectionSnapshot,
    @JvmField val talking: Boolean,
    @JvmField val microphone: MicrophonePresentationState,
    @JvmField val level: Int,
    @JvmField val menuItems: List<*>,
    @JvmField val menuOpen: Boolean,
    @JvmField val receiveUnlocked: Boolean,
    @JvmField val screenPttVisible: Boolean,
    @JvmField val metrics: AnetcallFieldHomeMetrics,
    @JvmField val onSelectTalkgroup: (String) -> Unit,
    @JvmField val onTalkingChange: (Boolean) -> Unit,
    @JvmField val onReceiveEnabledChange: (String, Boolean) -> Unit,
    @JvmField val onMenuOpenChange: (Boolean) -> Unit,
    @JvmField val onNavigate: (Any?) -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changedNow vary per call; changed and changed1 are fixed at
     * construction and are passed alongside them.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        anetcallFieldHome(talkgroups, selected, talkerLabel, connection, talking, microphone, level, menuItems, menuOpen, receiveUnlocked, screenPttVisible, metrics, onSelectTalkgroup, onTalkingChange, onReceiveEnabledChange, onMenuOpenChange, onNavigate, changed, changed1, composer, changedNow)
    }
}
