package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRememberedLogin(
    rememberAccount: Boolean,
    normalizedEmail: String,
    password: String,
) {
    this[SessionStore.Keys.REMEMBER_ACCOUNT] = rememberAccount
    if (rememberAccount) {
        this[SessionStore.Keys.REMEMBERED_EMAIL] = normalizedEmail
        this[SessionStore.Keys.REMEMBERED_PASSWORD] = password
    } else {
        remove(SessionStore.Keys.REMEMBERED_EMAIL)
        remove(SessionStore.Keys.REMEMBERED_PASSWORD)
    }
}
