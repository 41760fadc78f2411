/*
 * Immutable record of one user in a voice call; join and leave times may be null.
 */
package com.mellenor.realtimeptt.core.model

data class VoiceCallParticipantSummary(
    val userId: String,
    val handle: String,
    val displayName: String,
    val role: String,
    val status: String,
    val joinedAt: String?,
    val leftAt: String?,
    val updatedAt: String,
)
