/*
 * One realtime sync event; its payload stays a raw JSON string.
 */
package com.mellenor.realtimeptt.feature.messaging

data class RealtimeSyncEventSummary(
    val sequence: Long,
    val scope: String,
    val conversationId: String,
    val type: String,
    val actorUserId: String,
    val payloadJson: String,
    val createdAt: String
)
