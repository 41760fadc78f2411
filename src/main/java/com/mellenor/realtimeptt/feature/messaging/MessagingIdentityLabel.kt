/*
 * Builds a display label for a user from display name, login code, handle or user ID, skipping
 * names and handles that look like generated identifiers.
 */
package com.mellenor.realtimeptt.feature.messaging

internal fun messagingIdentityLabel(
    displayName: String,
    loginCode: String,
    handle: String,
    userId: String,
): String {
    val name = displayName.trim().takeIf(String::isNotBlank)?.takeUnless(::isTechnicalIdentity).orEmpty()
    val code = loginCode.trim()
    val username = handle.trim().takeIf(String::isNotBlank)?.takeUnless(::isTechnicalIdentity).orEmpty()
    // Example: name "Ann" with code "42" gives "Ann · 42"; a UUID-shaped name with a blank code
    // and handle falls back to userId, returned untrimmed.
    return when {
        name.isNotBlank() && code.isNotBlank() -> "$name · $code"
        name.isNotBlank() -> name
        code.isNotBlank() -> code
        username.isNotBlank() -> username
        else -> userId
    }
}

/**
 * True for UUID-formatted strings, a u or U followed by 12 or more hex digits, or 24 to 32 bare
 * hex digits.
 */
private fun isTechnicalIdentity(value: String): Boolean {
    val candidate = value.trim()
    return candidate.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) ||
        candidate.matches(Regex("^[uU][0-9a-fA-F]{12,}$")) ||
        candidate.matches(Regex("^[0-9a-fA-F]{24,32}$"))
}
