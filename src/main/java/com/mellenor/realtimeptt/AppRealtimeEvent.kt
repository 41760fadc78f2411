package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ConversationEventDto
import com.mellenor.realtimeptt.core.network.NotificationEventDto
import com.mellenor.realtimeptt.core.network.VoiceCallEventDto

/**
 * Events the PTT runtime hands to the app from the realtime socket and from incoming talk.
 */
internal sealed interface AppRealtimeEvent {
    /** The socket is ready; the app catches up from [currentSequence]. */
    data class Ready(val currentSequence: Long) : AppRealtimeEvent

    data class Conversation(val event: ConversationEventDto) : AppRealtimeEvent

    data class Notification(val event: NotificationEventDto) : AppRealtimeEvent

    data class VoiceCall(val event: VoiceCallEventDto) : AppRealtimeEvent

    /** Another user started talking on a direct channel; [returnChannelId] is the group to go back to. */
    data class DirectPttIncoming(
        val channelId: String,
        val peerUserId: String,
        val callerName: String,
        val returnChannelId: String,
    ) : AppRealtimeEvent

    /** Another user started talking on a group channel this device listens to. */
    data class PttIncoming(
        val channelId: String,
        val channelName: String,
        val speakerName: String,
    ) : AppRealtimeEvent
}
