/*
 * Builds the hardware button settings card as a composable lambda that is drawn later. When
 * composed, it shows body text, a receiver row, the label for the last hardware intent event, the
 * global PTT key status with a button that opens its settings, and the down and up actions from
 * the snapshot's hardwareBinding. Values are captured when the lambda is built, and
 * onOpenGlobalPttKeySettings is the only callback.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

internal fun settingsHardwareSection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settingsLabelWidth: Dp,
    lastHardwareEvent: PTTHardwareIntentEvent,
    globalPttKeyAccessibilityEnabled: Boolean,
    onOpenGlobalPttKeySettings: () -> Unit,
    settings: SettingsSnapshot,
): @Composable () -> Unit = {
    SectionSurface(title = stringResource(R.string.settings_hardware_title)) {
    Text(
                            text = stringResource(R.string.settings_hardware_body),
                            style = settingsBodyStyle,
                            color = settingsBodyColor,
                        )
                        // settingsSectionSpacer separates the body text from the rows below it.
                        Spacer(modifier = Modifier.height(settingsSectionSpacer))
                        // The receiver row always shows the armed string and reads no state.
                        InfoRow(
                            label = stringResource(R.string.settings_hardware_receiver),
                            value = stringResource(R.string.settings_hardware_receiver_armed),
                            labelWidth = settingsLabelWidth,
                        )
                        // hardwareEventLabel turns the last PTTHardwareIntentEvent into display
                        // text on each composition.
                        InfoRow(
                            label = stringResource(R.string.settings_hardware_last_event),
                            value = hardwareEventLabel(lastHardwareEvent),
                            labelWidth = settingsLabelWidth,
                        )
                        // The boolean selects one of two string resources, so this row shows
                        // enabled or missing and never a raw value.
                        InfoRow(
                            label = stringResource(R.string.settings_hardware_global_ptt),
                            value = if (globalPttKeyAccessibilityEnabled) {
                                stringResource(R.string.settings_hardware_global_ptt_enabled)
                            } else {
                                stringResource(R.string.settings_hardware_global_ptt_missing)
                            },
                            labelWidth = settingsLabelWidth,
                        )
                        // The button is shown whatever the global PTT status is and calls
                        // onOpenGlobalPttKeySettings when clicked.
                        SettingsActionButton(
                            label = stringResource(R.string.settings_hardware_global_ptt_open_settings),
                            onClick = onOpenGlobalPttKeySettings,
                        )
                        InfoRow(
                            label = stringResource(R.string.settings_hardware_default_actions),
                            value = settings.hardwareBinding.downAction,
                            labelWidth = settingsLabelWidth,
                        )
                        // The empty label leaves the label column blank, so the up action shows as
                        // a second line under the default actions label with the same width.
                        InfoRow(
                            label = "",
                            value = settings.hardwareBinding.upAction,
                            labelWidth = settingsLabelWidth,
                        )
    }
}
