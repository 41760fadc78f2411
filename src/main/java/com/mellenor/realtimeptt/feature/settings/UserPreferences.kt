package com.mellenor.realtimeptt.feature.settings

/**
 * The preferences the server keeps per account.
 */
data class UserPreferences(
    val contactNameDisplayMode: ContactNameDisplayMode = ContactNameDisplayMode.REMARK_FIRST,
)
