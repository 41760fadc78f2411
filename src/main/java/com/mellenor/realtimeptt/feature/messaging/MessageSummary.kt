/*
 * Immutable message record holding sender identity, kind, text, an optional voice or location
 * asset, a creation time and recall state as plain strings.
 */
package com.mellenor.realtimeptt.feature.messaging

data class MessageSummary(
    val id: String,
    val conversationId: String,
    val senderUserId: String,
    val senderHandle: String,
    val senderDisplayName: String,
    val kind: String,
    val text: String,
    val voice: VoiceMessageAssetSummary?,
    val location: LocationMessageAssetSummary?,
    val createdAt: String,
    val recalled: Boolean,
    val recalledAt: String,
    val recallReason: String
)
