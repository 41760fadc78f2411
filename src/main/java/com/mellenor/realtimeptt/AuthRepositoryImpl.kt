/*
 * Implements sign-in, session restore, display-name update and sign-out against the realtime API,
 * with a PersistedSession in the session store as the local record of the signed-in user. Each
 * server response is unwrapped with requireData. Its principal fields are then copied into a
 * session, which is saved before being mapped to AuthSessionState. Restore and display-name update
 * depend on a session saved earlier: signIn creates one and signOut deletes it.
 */
package com.mellenor.realtimeptt

import android.util.Log

import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.LoginRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.UpdateMyDisplayNameRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthRepository
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

import kotlinx.serialization.json.Json

internal class AuthRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
    private val terminalProductProfile: TerminalProductProfile
) : AuthRepository {
    override suspend fun signIn(email: String, password: String): AuthSessionState {
        // The label is computed once so the same value goes into the login request and the
        // persisted session.
        val deviceLabel = AndroidClientMetadata.deviceLabel(terminalProductProfile)
        val login = api.login(
            LoginRequestDto(
                email = email.trim(),
                password = password,
                deviceName = deviceLabel,
                clientPlatform = AndroidClientMetadata.clientPlatform(),
                clientVersion = AndroidClientMetadata.clientVersion(),
                clientCapabilities = AndroidClientMetadata.runtimeCapabilities()
            )
        ).requireData(json)

        // The token and runtime assignment come only from login. Later refreshes copy identity
        // fields onto this record and keep them.
        val persisted = PersistedSession(
            token = login.token,
            actorId = login.principal.actorId,
            actorType = login.principal.actorType,
            email = login.principal.email,
            loginCode = login.principal.loginCode,
            displayName = login.principal.displayName,
            sessionId = login.session.id,
            deviceName = deviceLabel,
            featureKeys = login.principal.featureKeys.normalizedFeatureKeys(),
            expiresAt = login.session.expiresAt,
            runtimeAssignment = login.runtimeAssignment
        )
        // The session is saved before returning, so a later restore() or updateDisplayName() can
        // read it.
        sessionStore.save(persisted)
        return persisted.toAuthSessionState()
    }

    override suspend fun restore(): AuthSessionState? {
        // Without a stored session there is nothing to restore, so null is returned and the
        // network is not called.
        val session = sessionStore.read() ?: return null
        return runCatching {
            val principal = api.me().requireData(json)
            val refreshed = session.copy(
                actorId = principal.actorId,
                actorType = principal.actorType,
                email = principal.email,
                loginCode = principal.loginCode,
                displayName = principal.displayName,
                sessionId = principal.sessionId,
                featureKeys = principal.featureKeys.normalizedFeatureKeys(),
                expiresAt = principal.expiresAt
            )
            sessionStore.save(refreshed)
            refreshed.toAuthSessionState()
        }.getOrElse { error ->
            if (error is ApiException && error.httpCode in setOf(401, 403)) {
                // A 401 or 403 means the server rejected the stored token, so the session is
                // cleared and the next restore returns null at once.
                Log.w("AuthRepository", "Session restore rejected by server: ${error.message}")
                sessionStore.clear()
                null
            } else {
                // Any other failure, such as a 500 or no network, returns the cached session
                // unchanged, so the user stays signed in offline.
                Log.w("AuthRepository", "Session restore deferred after transient error: ${error.message}")
                session.toAuthSessionState()
            }
        }
    }

    override suspend fun updateDisplayName(displayName: String): AuthSessionState {
        // Throws IllegalStateException when no one is signed in, before any request is sent.
        val session = sessionStore.read() ?: error("authentication required")
        val principal = api.updateMyDisplayName(
            UpdateMyDisplayNameRequestDto(displayName = displayName.trim())
        ).requireData(json)
            .principal
        // The token, deviceName and runtimeAssignment stay from the stored session. Every identity
        // field, and the session id and expiry, is replaced by the server's response.
        val updated = session.copy(
            actorId = principal.actorId,
            actorType = principal.actorType,
            email = principal.email,
            loginCode = principal.loginCode,
            displayName = principal.displayName,
            sessionId = principal.sessionId,
            featureKeys = principal.featureKeys.normalizedFeatureKeys(),
            expiresAt = principal.expiresAt
        )
        sessionStore.save(updated)
        return updated.toAuthSessionState()
    }

    override suspend fun signOut() {
        // Only local state is removed; no logout request is sent to the server.
        sessionStore.clear()
    }
}
