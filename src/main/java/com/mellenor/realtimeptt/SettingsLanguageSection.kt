/*
 * Wraps the language body in a titled section surface and passes every parameter through
 * unchanged. The section itself adds only the title and the container around the body.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun SettingsLanguageSection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsLanguageSpacer: Dp,
    settings: SettingsSnapshot,
    compactLayout: Boolean,
    onLocaleModeChange: (LocaleMode) -> Unit,
) {
    SectionSurface(
        title = stringResource(R.string.settings_language_title),
    ) {
        // The surface's content lambda must supply a ColumnScope receiver, since the body it calls
        // is a ColumnScope extension.
        SettingsLanguageBody(
            settingsBodyColor = settingsBodyColor,
            settingsBodyStyle = settingsBodyStyle,
            settingsLanguageSpacer = settingsLanguageSpacer,
            settings = settings,
            compactLayout = compactLayout,
            onLocaleModeChange = onLocaleModeChange,
        )
    }
}
