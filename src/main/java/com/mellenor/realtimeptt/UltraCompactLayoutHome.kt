/*
 * Captures every input of the ultra-compact home layout in one object, so that invoking it with a
 * composer and a change mask renders ultraCompactLayoutHome again with the same values. The
 * constructor takes the account, channel, connection, talk, microphone, roster, AI and SOS state
 * plus the user-action callbacks, and invoke forwards them unchanged with the four stored change
 * masks. Nothing is mutated between calls, so one instance can be invoked any number of times. The
 * invoke signature matches the (Composer, Int) -> Unit shape that Compose uses for composable
 * lambdas.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Fixes all 36 arguments when built, so every invoke passes the same values. Any changed input
 * needs a new instance.
 */
class UltraCompactLayoutHome(val auth: AuthSessionState, val talkgroups: List<*>, val selectedChannelId: String, val profile: TerminalProductProfile, val receiveUnlocked: Boolean, val connection: PTTConnectionSnapshot, val talking: Boolean, val talkReady: Boolean, val screenPttVisible: Boolean, val inputMode: ScreenPttInputMode, val talkerLabel: String, val microphone: MicrophonePresentationState, val audioLevel: PTTAudioLevelSnapshot, val participants: Int, val sessions: List<*>, val loading: Boolean, val rosterError: String, val aiMode: AiModeUiState, val aiAllowed: Boolean, val sosAllowed: Boolean, val statusText: String, val onRetry: () -> Unit, val onSelectTalkgroup: (String) -> Unit, val onReceiveEnabledChange: (String, Boolean) -> Unit, val onTalkingChange: (Boolean) -> Unit, val onReceiveUnlockedChange: (Boolean) -> Unit, val onOpenSession: (PTTActiveSessionSummary) -> Unit, val onOpenContacts: () -> Unit, val onOpenConversations: () -> Unit, val onOpenSettings: () -> Unit, val onOpenAi: () -> Unit, val onSos: () -> Unit, val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int) : Function2<Composer?, Int, Unit> {
    /**
     * The nullable composer is passed through unchecked, and changedNow goes in as its own
     * argument, separate from changed through changed3.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        // Argument order must follow ultraCompactLayoutHome's parameter list exactly, because
        // neighbouring parameters share types such as Boolean, String and Int, so a swap would
        // still compile.
        ultraCompactLayoutHome(auth, talkgroups, selectedChannelId, profile, receiveUnlocked, connection, talking, talkReady, screenPttVisible, inputMode, talkerLabel, microphone, audioLevel, participants, sessions, loading, rosterError, aiMode, aiAllowed, sosAllowed, statusText, onRetry, onSelectTalkgroup, onReceiveEnabledChange, onTalkingChange, onReceiveUnlockedChange, onOpenSession, onOpenContacts, onOpenConversations, onOpenSettings, onOpenAi, onSos, changed, changed1, changed2, changed3, composer, changedNow)
    }
}
