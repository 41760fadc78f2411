package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer

/**
 * Fixes 15 arguments once, so every invoke reuses them.
 */
class LoginCard(val state: LoginFormState, val compactLogin: Boolean, val roundWatch: Boolean, val errorMessage: String, val signingIn: Boolean, val bootstrapping: Boolean, val onEmailChange: (String) -> Unit, val onPasswordChange: (String) -> Unit, val onRememberAccountChange: (Boolean) -> Unit, val onOpenWifiSettings: () -> Unit, val onContinue: () -> Unit, val onOpenRegistration: () -> Unit, val onClearError: () -> Unit, val changed: Int, val changed1: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changedNow: Int) {
        loginCard(state, compactLogin, roundWatch, errorMessage, signingIn, bootstrapping, onEmailChange, onPasswordChange, onRememberAccountChange, onOpenWifiSettings, onContinue, onOpenRegistration, onClearError, changed, changed1, composer, changedNow)
    }
}
