package com.mellenor.realtimeptt

import android.content.SharedPreferences
import androidx.core.content.edit

private const val REMEMBERED_ACCOUNT_EMAIL = "remember_account_email"
private const val REMEMBERED_ACCOUNT_PASSWORD = "remember_account_password"

/** The remembered account's email; null removes it. */
var SharedPreferences.rememberAccountEmail: String?
    get() = getString(REMEMBERED_ACCOUNT_EMAIL, null)
    set(value) = edit { if (value == null) remove(REMEMBERED_ACCOUNT_EMAIL) else putString(REMEMBERED_ACCOUNT_EMAIL, value) }

/** The remembered account's password; null removes it. */
var SharedPreferences.rememberAccountPassword: String?
    get() = getString(REMEMBERED_ACCOUNT_PASSWORD, null)
    set(value) = edit { if (value == null) remove(REMEMBERED_ACCOUNT_PASSWORD) else putString(REMEMBERED_ACCOUNT_PASSWORD, value) }

/** Forgets [email] when it is the remembered account, with its password. */
fun SharedPreferences.removeAccountEmail(email: String) {
    if (rememberAccountEmail.equals(email.trim(), ignoreCase = true)) {
        rememberAccountEmail = null
        rememberAccountPassword = null
    }
}
