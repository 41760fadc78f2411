/*
 * Holds one contact's account and relationship data and derives the names shown for it. Trimmed
 * private fields feed a fallback chain for the account name, and a non-blank alias wins over that
 * chain when preferAlias is set. The secondary name adds only parts that differ from the primary
 * name, joined by " · ".
 */
package com.mellenor.realtimeptt.feature.contacts

data class ContactSummary(
    val userId: String,
    val handle: String,
    val loginCode: String,
    val displayName: String,
    val alias: String,
    val favorite: Boolean,
    val pinned: Boolean,
    val lastContactedAt: String,
    val visibilityReasons: List<String>,
    val canMessage: Boolean,
    val canPttDirect: Boolean,
    val canVoiceCall: Boolean,
    val activeSessionCount: Int,
) {
    /**
     * Blank values and values that isTechnicalIdentity flags become empty, so the fallback chain
     * skips them.
     */
    private val cleanDisplayName get() = displayName.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    private val cleanLoginCode get() = loginCode.trim()
    private val cleanHandle get() = handle.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    private val cleanAlias get() = alias.trim()
    // Falls back in turn: display name → login code → handle → user id
    private val accountPrimaryName get() = cleanDisplayName.ifBlank { cleanLoginCode.ifBlank { cleanHandle.ifBlank { userId } } }
    val identityName get() = contactIdentityLabel(displayName, loginCode, handle, userId)
    val primaryName get() = displayPrimaryName(preferAlias = true)
    val secondaryName get() = displaySecondaryName(preferAlias = true)

    fun displayPrimaryName(preferAlias: Boolean): String {
        // For example, alias " Bob " trims to "Bob" and is returned, while a blank alias falls
        // back to accountPrimaryName.
        return if (preferAlias) cleanAlias.ifBlank { accountPrimaryName } else accountPrimaryName
    }

    fun displaySecondaryName(preferAlias: Boolean): String {
        val primary = displayPrimaryName(preferAlias)
        val parts = mutableListOf<String>()
        if (preferAlias) {
            when {
                // when takes only the first matching branch, so alias mode yields at most one
                // part.
                cleanAlias.isNotBlank() && identityName.isNotBlank() && identityName != primary && identityName != userId -> parts += identityName
                // With no alias, displayName "Ann" and loginCode "ann1", the primary name is "Ann"
                // and the secondary name is "ann1".
                cleanDisplayName.isNotBlank() && cleanLoginCode.isNotBlank() && cleanLoginCode != primary && !primary.contains(cleanLoginCode) -> parts += cleanLoginCode
            }
        } else {
            if (cleanAlias.isNotBlank() && cleanAlias != primary) parts += cleanAlias
            // A login code already contained in the primary name is skipped so it is not shown
            // twice.
            if (cleanLoginCode.isNotBlank() && cleanLoginCode != primary && cleanLoginCode != cleanAlias && !primary.contains(cleanLoginCode)) parts += cleanLoginCode
        }
        // If no part qualifies, this returns an empty string.
        return parts.distinct().joinToString(" · ")
    }
}
