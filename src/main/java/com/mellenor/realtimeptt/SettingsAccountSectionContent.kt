/*
 * Renders the account part of the settings screen as one callable composable: an intro text, the
 * login and display-name rows, an optional display-name editor, the device row and a sign-out
 * button, in that order. The caller builds the object with a session snapshot, layout values and
 * callbacks, and then invokes it inside a column. Editor state lives in two MutableState holders
 * that the caller owns, so the draft text and the open flag outlast each recomposition of this
 * object. Edits leave only through onAccountDisplayNameChange, and signing out goes straight to
 * onSignOut.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

/**
 * Implementing the composable function type lets an instance be passed wherever ColumnScope
 * content is expected. Every field is a val, so new session or layout values need a new instance,
 * while the two MutableState holders are observed in place.
 */
internal class SettingsAccountSectionContent(
    private val settingsBodyColor: Color,
    private val settingsBodyStyle: TextStyle,
    private val settingsSectionSpacer: Dp,
    private val auth: AuthSessionState,
    private val settingsLabelWidth: Dp,
    private val displayNameSelfEditAllowed: Boolean,
    private val ultraCompact: Boolean,
    private val accountDisplayNameSaving: Boolean,
    private val displayNameDraft: MutableState<String>,
    private val displayNameEditorOpen: MutableState<Boolean>,
    private val onAccountDisplayNameChange: (String) -> Unit,
    private val onSignOut: () -> Unit
) : (@Composable (ColumnScope) -> Unit) {
    /**
     * The Text call emits the body paragraph, and its also block emits the rest of the section, so
     * the whole section is one expression returning Unit.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) =
        Text(
            text = stringResource(R.string.settings_account_body),
            color = settingsBodyColor,
            style = settingsBodyStyle
        )
        .also {
            Spacer(modifier = Modifier.height(settingsSectionSpacer))
            // Login code is preferred over the e-mail address when present
            InfoRow(
                label = stringResource(R.string.settings_account_email),
                value = auth.loginCode.ifBlank { auth.email }.ifBlank { stringResource(R.string.settings_account_unknown) },
                labelWidth = settingsLabelWidth
            )
            InfoRow(
                label = stringResource(R.string.settings_account_display_name),
                value = auth.displayName.ifBlank { stringResource(R.string.settings_account_unknown) },
                labelWidth = settingsLabelWidth
            )
            // The spacer and editor appear only when self-editing is allowed, and otherwise the
            // name above stays read-only.
            if (displayNameSelfEditAllowed) {
                Spacer(modifier = Modifier.height(if (ultraCompact) 2.dp else 6.dp))
                // The remember keys include auth and both holders, so the lambdas are rebuilt when
                // a new session object arrives and then read its current displayName.
                AccountDisplayNameEditor(
                    currentDisplayName = auth.displayName,
                    draftDisplayName = displayNameDraft.value,
                    editing = displayNameEditorOpen.value,
                    saving = accountDisplayNameSaving,
                    onDraftChange = remember(displayNameDraft) { { draft: String -> displayNameDraft.value = draft } },
                    onEdit = remember(auth, displayNameDraft, displayNameEditorOpen) {
                        {
                            // Seeding the draft from the current name on each open discards text
                            // left over from an earlier edit.
                            displayNameDraft.value = auth.displayName
                            displayNameEditorOpen.value = true
                        }
                    },
                    onCancel = remember(auth, displayNameDraft, displayNameEditorOpen) {
                        {
                            // Cancel resets the draft the same way, so abandoned input is not kept
                            // in the holder.
                            displayNameDraft.value = auth.displayName
                            displayNameEditorOpen.value = false
                        }
                    },
                    onSave = remember(onAccountDisplayNameChange, displayNameDraft, displayNameEditorOpen) {
                        {
                            // The draft is sent as typed, and the editor closes at once without
                            // waiting for the save to finish. The accountDisplayNameSaving flag
                            // passed in is what carries the saving state.
                            onAccountDisplayNameChange(displayNameDraft.value)
                            displayNameEditorOpen.value = false
                        }
                    }
                )
            }
            InfoRow(
                label = stringResource(R.string.settings_account_device),
                value = auth.deviceName.ifBlank { stringResource(R.string.settings_account_unknown) },
                labelWidth = settingsLabelWidth
            )
            // The gap before sign-out is 2.dp in ultra-compact layouts and 4.dp otherwise.
            Spacer(modifier = Modifier.height(if (ultraCompact) 2.dp else 4.dp))
            SettingsActionButton(
                label = stringResource(R.string.settings_account_sign_out),
                onClick = onSignOut
            )
            Unit
        }
}
