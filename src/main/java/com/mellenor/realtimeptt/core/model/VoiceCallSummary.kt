/*
 * Immutable voice call record with participants, and a title fallback for display to one user.
 */
package com.mellenor.realtimeptt.core.model

data class VoiceCallSummary(
    val id: String,
    val callMode: String,
    val mediaProfile: String,
    val status: String,
    val title: String,
    val createdByUserId: String,
    val maxParticipants: Int,
    val startedAt: String?,
    val endedAt: String?,
    val endReason: String,
    val recordingRequired: Boolean = false,
    val recordingNotice: String = "",
    val recordingRetentionDays: Int = 0,
    val createdAt: String,
    val updatedAt: String,
    val participants: List<VoiceCallParticipantSummary>,
) {
    /**
     * Nonblank title wins; otherwise the first other participant's display name, then handle, then
     * user id.
     */
    fun displayTitle(currentUserId: String): String {
        if (title.isNotBlank()) return title

        // If every participant is the current user, or the list is empty, the call id is the
        // label.
        val otherParticipant = participants.firstOrNull { participant -> participant.userId != currentUserId }
            ?: return id

        return otherParticipant.displayName.ifBlank {
            otherParticipant.handle.ifBlank { otherParticipant.userId }
        }
    }
}
