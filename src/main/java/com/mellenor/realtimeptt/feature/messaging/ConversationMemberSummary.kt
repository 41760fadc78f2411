/*
 * Carries one conversation member's identity, role and join time.
 */
package com.mellenor.realtimeptt.feature.messaging

data class ConversationMemberSummary(
    val userId: String,
    val handle: String,
    val loginCode: String,
    val displayName: String,
    val role: String,
    val joinedAt: String,
) {
    /**
     * Recomputed from four fields on every read, and left out of data-class equality.
     */
    val identityName: String
        get() = messagingIdentityLabel(displayName, loginCode, handle, userId)
}
