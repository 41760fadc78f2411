/*
 * Models one realtime socket message as a kotlinx.serialization data class: a required kind
 * string, a sequence number and nullable typed payload slots whose JSON keys are mapped by
 * SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except kind has a default, so a message without current_sequence decodes as 0 and
 * each absent payload key decodes as null; a missing kind makes decoding throw.
 */
@Serializable
data class WsEnvelopeDto(
    val kind: String,
    @SerialName("current_sequence")
    val currentSequence: Long = 0L,
    @SerialName("event")
    val conversationEvent: ConversationEventDto? = null,
    @SerialName("notification_event")
    val notificationEvent: NotificationEventDto? = null,
    @SerialName("ptt_event")
    val pttEvent: PttEventDto? = null,
    @SerialName("voice_call_event")
    val voiceCallEvent: VoiceCallEventDto? = null,
    @SerialName("management_event")
    val managementEvent: ManagementEventDto? = null,
    @SerialName("ptt_command_result")
    val pttCommandResult: PttRealtimeCommandResultDto? = null,
    @SerialName("ptt_audio_frame")
    val pttAudioFrame: PttAudioFrameDto? = null,
    @SerialName("ptt_media")
    val pttMedia: PttMediaSignalDto? = null,
)
