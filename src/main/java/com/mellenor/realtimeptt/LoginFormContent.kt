/*
 * Renders a stateless login form as one vertical column: a title, a subtitle, email and password
 * fields, a remember-account row, an optional Wi-Fi settings button, a continue button, a
 * registration-style text button, two info rows and an optional error block. Every value shown
 * comes from the parameters or from LoginFormState, and every user action is forwarded to a
 * callback. The caller therefore owns all state and must pass updated values back before an edit
 * appears on screen. Two flags shape the layout: compactLogin shrinks fonts and button heights,
 * while roundWatch limits long text to two lines and switches both fields to numeric keyboard
 * types.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The continue button is disabled while signingIn or bootstrapping is true. The error block is
 * composed only when errorMessage contains a non-whitespace character.
 */
@Composable
internal fun LoginFormContent(
    cardPadding: Dp,
    rowSpacing: Dp,
    compactLogin: Boolean,
    roundWatch: Boolean,
    state: LoginFormState,
    fieldBackground: Color,
    primaryOrange: Color,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRememberAccountChange: (Boolean) -> Unit,
    showWifiSettingsAction: Boolean,
    onOpenWifiSettings: () -> Unit,
    onContinue: () -> Unit,
    signingIn: Boolean,
    bootstrapping: Boolean,
    onOpenRegistration: () -> Unit,
    errorMessage: String,
    onClearError: () -> Unit,
) {
    // spacedBy inserts rowSpacing only between children that are actually composed, so hiding the
    // Wi-Fi button or the error block also removes its gap.
    Column(
        modifier = Modifier.padding(cardPadding),
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        Text(
            text = stringResource(R.string.login_title),
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = if (compactLogin) 18.sp else 22.sp,
                lineHeight = if (compactLogin) 24.sp else 28.sp,
            ),
            fontWeight = FontWeight.Bold,
            color = Color(0xFF172018),
        )
        // On a round watch the subtitle is cut to two lines with an ellipsis. Otherwise
        // Int.MAX_VALUE lets it wrap without a limit.
        Text(
            text = stringResource(R.string.login_subtitle),
            color = Color(0xFF52605B),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = if (compactLogin) 12.sp else 14.sp,
                lineHeight = if (compactLogin) 16.sp else 20.sp,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = if (roundWatch) 2 else Int.MAX_VALUE,
        )

        // The field displays state.email and reports each edit through onEmailChange, so typed
        // text only stays if the caller stores it and recomposes. On a round watch the keyboard
        // type asks the input method for a numeric keyboard.
        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { LoginEmailLabel(roundWatch) },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (roundWatch) KeyboardType.Number else KeyboardType.Text,
            ),
            singleLine = true,
            colors = loginTextFieldColors(
                fieldBackground = fieldBackground,
                primaryOrange = primaryOrange,
            ),
        )

        // PasswordVisualTransformation masks the characters only on screen; state.password and
        // onPasswordChange still carry the plain text. NumberPassword on round watches matches the
        // numeric keyboard used by the email field.
        OutlinedTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.login_password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (roundWatch) KeyboardType.NumberPassword else KeyboardType.Password,
            ),
            singleLine = true,
            colors = loginTextFieldColors(
                fieldBackground = fieldBackground,
                primaryOrange = primaryOrange,
            ),
        )

        // Tapping anywhere on the row toggles the remembered-account flag.
        val onRowClick = remember (onRememberAccountChange, state) {
            {
                // The lambda negates the value it captured, so remember is keyed on state and the
                // callback to rebuild the lambda whenever either changes. For example, with
                // rememberAccount false, a tap on the row calls onRememberAccountChange(true).
                onRememberAccountChange(!(state.rememberAccount))
            }
        }
        // The whole row is clickable, while the Checkbox reports its own toggle. Both paths end in
        // the same callback with the opposite of the current value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRowClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checkbox passes its already-toggled value to onCheckedChange, so no negation is
            // needed on this path.
            Checkbox(
                checked = state.rememberAccount,
                onCheckedChange = onRememberAccountChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = primaryOrange,
                    uncheckedColor = Color(0xFF61736F),
                    checkmarkColor = Color.White,
                ),
            )
            Text(
                text = stringResource(R.string.login_remember_account),
                color = Color(0xFF172018),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // When showWifiSettingsAction is false the button is not composed at all and takes no
        // space in the column.
        if (showWifiSettingsAction) {
            OutlinedButton(
                onClick = onOpenWifiSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compactLogin) 42.dp else 48.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFF1F4E5F),
                    containerColor = Color.Transparent,
                ),
                border = BorderStroke(1.dp, Color(0xFF6B7F78)),
            ) { Text(stringResource(R.string.wifi_settings_action), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1) }
        }

        // Either flag alone disables the button. For example, signingIn false with bootstrapping
        // true still gives enabled false and switches the button to the disabled colors.
        Button(
            onClick = onContinue,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compactLogin) 50.dp else 56.dp),
            enabled = !signingIn && !bootstrapping,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryOrange,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF8B929A),
                disabledContentColor = Color(0xFFEAF1F0),
            ),
        ) {
            // The content receives the same two flags that control enabled, so the label can
            // change for each busy state.
            LoginButtonContent(
                signingIn = signingIn,
                bootstrapping = bootstrapping,
            )
        }

        TextButton(
            onClick = onOpenRegistration,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compactLogin) 38.dp else 42.dp),
        ) { Text(stringResource(R.string.solicitar_acceso_libro), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1) }
        // Both info rows pass the same Dp for a given compactLogin: 54.dp when compact and 92.dp
        // otherwise. The version text comes from installedAppVersionText().
        InfoRow(stringResource(R.string.app_version_label), installedAppVersionText(), if (compactLogin) 54.dp else 92.dp)
        // Unlike the version row above, the build identifier here is a fixed literal.
        InfoRow(stringResource(R.string.app_build_label), "build20260830223416", if (compactLogin) 54.dp else 92.dp)
        // isNotBlank makes an empty or whitespace-only message hide both the text and its OK
        // button.
        if (errorMessage.isNotBlank()) {
            Text(errorMessage, color = Color(0xFFB42318), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = if (roundWatch) 2 else Int.MAX_VALUE)
            // The OK button only calls onClearError. The message stays on screen until the caller
            // passes a blank errorMessage.
            TextButton(onClick = onClearError) { Text(stringResource(R.string.ok)) }
        }
    }
}
