/*
 * Shows the language-choice content inside a column: an explanatory string resource, a
 * caller-sized vertical gap, then the locale buttons. The current choice is read from the settings
 * snapshot. The button row's selection callback is the caller's own callback, so this composable
 * keeps no state of its own.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

/**
 * Declared as a ColumnScope extension, so it can only be called from inside a column's content.
 */
@Composable
internal fun ColumnScope.SettingsLanguageBody(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsLanguageSpacer: Dp,
    settings: SettingsSnapshot,
    compactLayout: Boolean,
    onLocaleModeChange: (LocaleMode) -> Unit,
) {
    Text(
        stringResource(R.string.settings_language_body),
        color = settingsBodyColor,
        style = settingsBodyStyle,
    )
    Spacer(Modifier.height(settingsLanguageSpacer))
    // compactLayout reaches only the buttons; the text above is styled the same either way.
    SettingsLanguageButtons(
        selected = settings.localeMode,
        compact = compactLayout,
        onSelect = onLocaleModeChange,
    )
}
