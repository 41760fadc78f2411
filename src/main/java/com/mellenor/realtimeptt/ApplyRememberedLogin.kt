/*
 * Records the remember-account flag in a preferences edit, keeping the email and sealed password
 * only while the flag is true and removing both when it is false.
 */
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
        // Only the password's ciphertext is stored; one that can't be sealed is not kept.
        val sealedPassword = RememberedPasswordCipher.seal(password)
        if (sealedPassword == null) {
            // Removing the key drops any earlier ciphertext, so an older password never stays
            // beside the newly written email.
            remove(SessionStore.Keys.REMEMBERED_PASSWORD)
        } else {
            this[SessionStore.Keys.REMEMBERED_PASSWORD] = sealedPassword
        }
    } else {
        remove(SessionStore.Keys.REMEMBERED_EMAIL)
        remove(SessionStore.Keys.REMEMBERED_PASSWORD)
    }
}
