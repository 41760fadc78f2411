/*
 * Holds one session snapshot whose fields default to empty values and authenticated false.
 */
package com.mellenor.realtimeptt.feature.auth

data class AuthSessionState(
  val actorId: String = "",
  val actorType: String = "",
  val email: String = "",
  val loginCode: String = "",
  val displayName: String = "",
  val sessionId: String = "",
  val deviceName: String = "",
  val featureKeys: Set<String> = emptySet(),
  val expiresAt: String = "",
  val authenticated: Boolean = false
) {
  fun hasFeature(key: String): Boolean {
    // Only the query is trimmed and lowercased, so " Chat " matches a stored "chat" but never a
    // stored "Chat".
    return featureKeys.contains(key.trim().lowercase())
  }
}
