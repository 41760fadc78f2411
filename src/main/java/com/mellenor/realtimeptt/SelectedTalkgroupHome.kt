/*
 * Wraps a call to selectedTalkgroupHome in an object that can be passed wherever a function of a
 * nullable Composer and an Int is expected. The constructor captures every argument once. invoke
 * later forwards them in the same order, followed by the composer and flag it receives at call
 * time. The holder keeps no other state, so a changed value reaches the body only through a new
 * instance.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Holds 39 arguments. The selected talkgroup and talkgroupsExpanded shift every position relative
 * to the 36-field holders of the other home layouts, so positions cannot be copied across between them.
 */
class SelectedTalkgroupHome(val auth: AuthSessionState, val talkgroups: List<*>, val selected: TalkgroupSummary, val selectedChannelId: String, val profile: TerminalProductProfile, val receiveUnlocked: Boolean, val connection: PTTConnectionSnapshot, val talking: Boolean, val talkReady: Boolean, val screenPttVisible: Boolean, val inputMode: ScreenPttInputMode, val talkerLabel: String, val microphone: MicrophonePresentationState, val audioLevel: PTTAudioLevelSnapshot, val participants: Int, val sessions: List<*>, val loading: Boolean, val rosterError: String, val aiMode: AiModeUiState, val aiAllowed: Boolean, val sosAllowed: Boolean, val statusText: String, val onRetry: () -> Unit, val talkgroupsExpanded: Boolean, val onSelectTalkgroup: (String) -> Unit, val onTalkingChange: (Boolean) -> Unit, val onReceiveEnabledChange: (String, Boolean) -> Unit, val onReceiveUnlockedChange: (Boolean) -> Unit, val onOpenSession: (PTTActiveSessionSummary) -> Unit, val onOpenContacts: () -> Unit, val onOpenConversations: () -> Unit, val onOpenSettings: () -> Unit, val onOpenAi: () -> Unit, val onTalkgroupsExpandedChange: (Boolean) -> Unit, val onSos: () -> Unit, val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int) : Function2<Composer?, Int, Unit> {
    /**
     * invoke is the only member that does any work. The four changed values captured at
     * construction are passed through as they are, and changedNow is added after the composer
     * rather than merged into them.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        // Arguments are matched by position. Many neighbours share a type, such as the Boolean
        // flags or the () -> Unit callbacks onOpenContacts, onOpenConversations and
        // onOpenSettings, so a swap here still compiles and silently wires the screen to the wrong
        // values.
        selectedTalkgroupHome(auth, talkgroups, selected, selectedChannelId, profile, receiveUnlocked, connection, talking, talkReady, screenPttVisible, inputMode, talkerLabel, microphone, audioLevel, participants, sessions, loading, rosterError, aiMode, aiAllowed, sosAllowed, statusText, onRetry, talkgroupsExpanded, onSelectTalkgroup, onTalkingChange, onReceiveEnabledChange, onReceiveUnlockedChange, onOpenSession, onOpenContacts, onOpenConversations, onOpenSettings, onOpenAi, onTalkgroupsExpandedChange, onSos, changed, changed1, changed2, changed3, composer, changedNow)
    }
}
