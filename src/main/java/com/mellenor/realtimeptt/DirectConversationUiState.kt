/*
 * Holds the immutable screen state for a one-to-one conversation. It carries the contact, the
 * loaded conversation and messages, and the draft input. Push-to-talk, voice recording and
 * playback, and location sharing each keep their own in-progress flag and error text alongside the
 * general ones.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.ConversationSummary
import com.mellenor.realtimeptt.feature.messaging.MessageSummary

/**
 * Every field has a default, so DirectConversationUiState() is a closed, empty conversation, and
 * changed states can be built with copy.
 */
data class DirectConversationUiState(
    val open: Boolean = false,
    val contactUserId: String = "",
    val contactTitle: String = "",
    val conversation: ConversationSummary? = null,
    val messages: List<MessageSummary> = emptyList(),
    val draft: String = "",
    val inputMode: DirectConversationInputMode = DirectConversationInputMode.TEXT,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val pttChannelId: String = "",
    val pttPreparing: Boolean = false,
    val pttErrorMessage: String = "",
    val voiceRecording: VoiceMessageRecordingUiState = VoiceMessageRecordingUiState(),
    val voicePlayback: VoiceMessagePlaybackUiState = VoiceMessagePlaybackUiState(),
    val locationSending: Boolean = false,
    val locationErrorMessage: String = "",
    val locationMap: LocationMapUiState = LocationMapUiState(),
    val errorMessage: String = ""
)
