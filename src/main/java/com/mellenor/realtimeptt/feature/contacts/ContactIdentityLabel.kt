/*
 * Picks a readable label for a contact, skipping display names and handles that look like machine
 * identifiers and falling back to userId.
 */
package com.mellenor.realtimeptt.feature.contacts

internal fun contactIdentityLabel(
    displayName: String,
    loginCode: String,
    handle: String,
    userId: String,
): String {
    val safeDisplayName = displayName.trim()
        .takeUnless { it.isBlank() || it.isTechnicalIdentity() }
        .orEmpty()
    val safeLoginCode = loginCode.trim()
    val safeHandle = handle.trim().takeUnless { it.isBlank() || it.isTechnicalIdentity() }.orEmpty()
    // Login codes are only trimmed, not filtered; e.g. display name "Ana" and code "A12" give "Ana
    // · A12", while a UUID display name with blank code and handle yields userId.
    return when {
        safeDisplayName.isNotBlank() && safeLoginCode.isNotBlank() -> "$safeDisplayName · $safeLoginCode"
        safeDisplayName.isNotBlank() -> safeDisplayName
        safeLoginCode.isNotBlank() -> safeLoginCode
        safeHandle.isNotBlank() -> safeHandle
        else -> userId
    }
}

/**
 * True for a dashed UUID, u or U followed by at least 12 hex digits, or 24 to 32 bare hex digits.
 */
internal fun String.isTechnicalIdentity(): Boolean {
    val normalized = trim()
    return normalized.matches(
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"),
    ) || normalized.matches(Regex("^[uU][0-9a-fA-F]{12,}$")) ||
        normalized.matches(Regex("^[0-9a-fA-F]{24,32}$"))
}
