package com.mellenor.realtimeptt.feature.settings

interface UserPreferencesRepository {
    suspend fun getUserPreferences(): UserPreferences

    /**
     * Returns the preferences as the server reports them after the change.
     */
    suspend fun updateContactNameDisplayMode(mode: ContactNameDisplayMode): UserPreferences
}
