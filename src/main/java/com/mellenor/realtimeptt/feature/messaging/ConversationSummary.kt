/*
 * Describes a conversation with its members and latest message, and picks a title for a given
 * viewer.
 */
package com.mellenor.realtimeptt.feature.messaging

data class ConversationSummary(
    val id: String,
    val kind: String,
    val title: String,
    val createdByUserId: String,
    val createdAt: String,
    val lastEventSequence: Long,
    val lastEventAt: String,
    val lastMessage: MessageSummary?,
    val members: List<ConversationMemberSummary>,
) {
    /**
     * Returns the first member who is not the viewer, or null when no such member exists.
     */
    fun directPeer(currentUserId: String): ConversationMemberSummary? =
        members.firstOrNull { it.userId != currentUserId }

    fun displayTitle(currentUserId: String): String {
        if (title.isNotBlank()) {
            return title
        }
        // A blank title falls back to the peer's label, then to the raw id.
        return directPeer(currentUserId)?.identityName ?: id
    }
}
