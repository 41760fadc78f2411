/*
 * Declares suspending sign-in operations; every call except sign-out yields the resulting session
 * state.
 */
package com.mellenor.realtimeptt.feature.auth

interface AuthRepository {
  suspend fun restore(): AuthSessionState?
  suspend fun signIn(email: String, password: String): AuthSessionState
  suspend fun updateDisplayName(displayName: String): AuthSessionState
  suspend fun signOut()
}
