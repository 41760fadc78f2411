/*
 * Routes each app realtime event to the matching view model handler by its subtype. Ready passes
 * only the current sequence. Conversation and notification events are unpacked into named fields.
 * Voice call and PTT events are handed over whole.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.flow.FlowCollector

internal class AppRealtimeEventCollector(private val model: PTTAppViewModel) : FlowCollector<AppRealtimeEvent> {
    override suspend fun emit(value: AppRealtimeEvent) {
        when (value) {
            is AppRealtimeEvent.Ready -> {
                model.handleAppRealtimeReady(value.currentSequence)
            }
            is AppRealtimeEvent.Conversation -> {
                // Every conversation event reaching this collector is tagged with delivery "live"
                // before it reaches the shared handler.
                model.handleConversationRealtimeEvent(
                    sequence = value.event.sequence,
                    conversationId = value.event.conversationId,
                    eventType = value.event.type,
                    actorUserId = value.event.actorUserId,
                    payload = value.event.payload,
                    createdAt = value.event.createdAt,
                    delivery = "live",
                )
            }
            is AppRealtimeEvent.Notification -> {
                // Unlike conversation events, notification events pass no actor id, creation time
                // or delivery tag.
                model.handleNotificationRealtimeEvent(
                    sequence = value.event.sequence,
                    conversationId = value.event.conversationId,
                    eventType = value.event.type,
                    payload = value.event.payload,
                )
            }
            is AppRealtimeEvent.VoiceCall -> {
                model.handleVoiceCallRealtimeEvent(value.event)
            }
            is AppRealtimeEvent.DirectPttIncoming -> {
                model.handleDirectPttIncoming(value)
            }
            is AppRealtimeEvent.PttIncoming -> {
                model.handlePttIncoming(value)
            }
        }
    }
}
