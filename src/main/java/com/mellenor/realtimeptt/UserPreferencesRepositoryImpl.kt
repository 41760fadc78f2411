/*
 * Reads and updates the signed-in user's preferences through the API and maps the response DTO to
 * the domain UserPreferences. Both calls first require a non-blank session token, then unwrap the
 * reply with requireData using the injected Json instance.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.UpdateMyPreferenceRequestDto
import com.mellenor.realtimeptt.core.network.UserPreferencesDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.UserPreferences
import com.mellenor.realtimeptt.feature.settings.UserPreferencesRepository
import kotlinx.serialization.json.Json

internal class UserPreferencesRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
) : UserPreferencesRepository {
    override suspend fun getUserPreferences(): UserPreferences {
        // check throws IllegalStateException before any network call when the token is null or
        // blank, so callers must catch it while signed out.
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        return api.getMyPreferences()
            .requireData(json)
            .preferences
            .toUserPreferences()
    }

    override suspend fun updateContactNameDisplayMode(mode: ContactNameDisplayMode): UserPreferences {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // Only the contact name display mode is sent, as one key and value pair. The reply may
        // carry either the full preferences block or just the single updated preference, so both
        // shapes are handled below.
        val response = api.updateMyPreference(
            UpdateMyPreferenceRequestDto(
                key = CONTACT_NAME_DISPLAY_MODE_PREFERENCE_KEY,
                value = mode.toPreferenceValue(),
            ),
        ).requireData(json)
        // Without a full preferences block, build one from the single updated value.
        return (
            response.preferences
                ?: UserPreferencesDto(
                    contactNameDisplayMode = response.preference?.value.orEmpty(),
                )
            ).toUserPreferences()
    }
}
