/*
 * Handles the remember-account switch. The new value always goes to the view model first. Turning
 * it on trims and lowercases the typed email and runs the PTT notification permission check, whose
 * callbacks drive the loading, error and status states. The password and normalized email are then
 * stored in preferences unless the check fails. Turning it off clears both stored values, drops
 * the saved email when it is not blank, empties both fields and clears the view model's error.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Switches whether the account is remembered in SharedPreferences. */
class RememberAccountToggle(
    private val viewModel: PTTAppViewModel,
    private val rememberAccount: Boolean,
    private val savedEmail: String,
    private val context: Context,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val preferences: SharedPreferences,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val statusState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // This runs before the permission check, so the view model keeps the new value even when a
        // later branch returns without saving.
        viewModel.updateRememberAccount(value)
        if (value) {
            val normalizedEmail = emailState.value.trim().lowercase()
            when (
                val validator = ensurePTTNotificationPermissionReady(
                    context = context,
                    setScreenState = { requestedValue, requestedError, requestedStatus ->
                        loadingState.value = requestedValue
                        errorState.value = requestedError
                        statusState.value = requestedStatus
                    },
                    setError = { requestedValue -> errorState.value = requestedValue },
                    requestPermission = { granted ->
                        if (granted) {
                            // A grant clears only the error. Loading and status stay as
                            // setScreenState last left them.
                            errorState.value = null
                        } else {
                            loadingState.value = false
                            // On denial, loading stops, the status is blanked and this error is
                            // shown.
                            errorState.value = "Разрешите уведомления PTT, чтобы режим короткого блока работал надёжно"
                            statusState.value = ""
                        }
                    },
                    loadingText = "Проверяю уведомления",
                    informProgress = false,
                    launcher = launcher
                )
            ) {
                is PTTNotificationPermissionValidationResult.PermissionRequested -> {
                    // When a permission request is started, the credentials are saved at once and
                    // the method returns. The save does not wait for the requestPermission result,
                    // so it stays even if the user later denies.
                    preferences.rememberAccountPassword = passwordState.value
                    preferences.rememberAccountEmail = normalizedEmail
                    emailState.value = normalizedEmail
                    return
                }

                // Granted falls through to the same save that follows the when.
                PTTNotificationPermissionValidationResult.Granted -> Unit

                // A failed check stops loading and saves nothing.
                PTTNotificationPermissionValidationResult.Failed -> {
                    loadingState.value = false
                    return
                }
            }
            preferences.rememberAccountPassword = passwordState.value
            preferences.rememberAccountEmail = normalizedEmail
            emailState.value = normalizedEmail
        } else {
            preferences.rememberAccountPassword = null
            preferences.rememberAccountEmail = null
            // A blank saved email skips the removal call.
            savedEmail
                .takeIf { it.isNotBlank() }
                ?.let { recentEmail -> preferences.removeAccountEmail(recentEmail) }
            emailState.value = ""
            passwordState.value = ""
            viewModel.clearErrorMessage()
        }
    }
}
