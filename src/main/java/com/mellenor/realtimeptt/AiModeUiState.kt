/*
 * Holds an immutable snapshot of the AI mode screen: a capability summary, open and loading flags,
 * the selected tab, push-to-talk, realtime and chat state, and one error string. The defaults give
 * a closed, empty state on the push-to-talk tab.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ai.AiCapabilitiesSummary

data class AiModeUiState(
    val capabilities: AiCapabilitiesSummary = AiCapabilitiesSummary(),
    val loading: Boolean = false,
    val open: Boolean = false,
    val selectedTab: AiModeTab = AiModeTab.PUSH_TO_TALK,
    val pttHolding: Boolean = false,
    val realtimeEnabled: Boolean = false,
    val chatInput: String = "",
    val chatBusy: Boolean = false,
    val chatError: String = "",
    val chatMessages: List<AiChatMessageUi> = emptyList(),
    val sending: Boolean = false,
    val playing: Boolean = false,
    val realtimeState: AiRealtimeRuntimeState = AiRealtimeRuntimeState(),
    val errorMessage: String = "",
) {
    /**
     * True if any of push-to-talk, realtime voice or assistant chat is ready, and false only when
     * all three flags are false.
     */
    val available: Boolean
        get() = capabilities.androidPushToTalkReady || capabilities.androidRealtimeVoiceReady || capabilities.assistantChatReady
}
