/*
 * Returns the account settings card as a composable lambda that is drawn later: a titled
 * SectionSurface whose body comes entirely from SettingsAccountSectionContent. Every argument is
 * passed through unchanged. The display-name draft and the editor-open flag are MutableState
 * objects owned by the caller, so changes made inside the content are visible to the code that
 * created them.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal fun settingsAccountSection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    auth: AuthSessionState,
    settingsLabelWidth: Dp,
    displayNameSelfEditAllowed: Boolean,
    ultraCompact: Boolean,
    accountDisplayNameSaving: Boolean,
    displayNameDraft: MutableState<String>,
    displayNameEditorOpen: MutableState<Boolean>,
    onAccountDisplayNameChange: (String) -> Unit,
    onSignOut: () -> Unit,
): @Composable () -> Unit = {
    SectionSurface(title = stringResource(R.string.settings_account_title)) {
    // SettingsAccountSectionContent returns a lambda that needs a receiver. It is called at once
    // with this, the SectionSurface content receiver, so its rows are laid out inside the surface.
    SettingsAccountSectionContent(
        settingsBodyColor = settingsBodyColor,
        settingsBodyStyle = settingsBodyStyle,
        settingsSectionSpacer = settingsSectionSpacer,
        auth = auth,
        settingsLabelWidth = settingsLabelWidth,
        displayNameSelfEditAllowed = displayNameSelfEditAllowed,
        ultraCompact = ultraCompact,
        accountDisplayNameSaving = accountDisplayNameSaving,
        displayNameDraft = displayNameDraft,
        displayNameEditorOpen = displayNameEditorOpen,
        onAccountDisplayNameChange = onAccountDisplayNameChange,
        onSignOut = onSignOut,
    )(this)
    }
}
