/*
 * Builds the About settings card as a composable lambda that is created now and drawn later. When
 * composed, it shows a titled SectionSurface holding label/value rows for the installed version, a
 * build string and four SettingsSnapshot fields, then places the app update controls below them.
 * The lambda captures settings and appUpdate when it is built, so new values appear only when the
 * caller builds a new lambda.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

internal fun settingsAboutSection(
    settingsLabelWidth: Dp,
    settings: SettingsSnapshot,
    ultraCompact: Boolean,
    appUpdate: AppUpdateUiState,
    onCheckAppUpdate: () -> Unit,
    onDownloadInstallAppUpdate: () -> Unit,
): @Composable () -> Unit = {
    SectionSurface(title = stringResource(R.string.settings_about_title)) {
    // The version is read from installedAppVersionText() on each composition, not from the
    // settings snapshot.
    InfoRow(
                            label = stringResource(R.string.app_version_label),
                            value = installedAppVersionText(),
                            labelWidth = settingsLabelWidth,
                        )
                        // Unlike the version row, the build value is a fixed literal, so it
                        // changes only when this source changes.
                        InfoRow(
                            label = stringResource(R.string.app_build_label),
                            value = "build20260830223416",
                            labelWidth = settingsLabelWidth,
                        )
                        // These four rows show snapshot strings exactly as given. Every row passes
                        // the same settingsLabelWidth.
                        InfoRow(
                            label = stringResource(R.string.settings_owner_label),
                            value = settings.owner,
                            labelWidth = settingsLabelWidth,
                        )
                        InfoRow(
                            label = stringResource(R.string.settings_optional_name_label),
                            value = settings.optionalProductName,
                            labelWidth = settingsLabelWidth,
                        )
                        InfoRow(
                            label = stringResource(R.string.settings_company_url_label),
                            value = settings.companyUrl,
                            labelWidth = settingsLabelWidth,
                        )
                        InfoRow(
                            label = stringResource(R.string.settings_product_url_label),
                            value = settings.productUrl,
                            labelWidth = settingsLabelWidth,
                        )
                        // The gap before the update controls is 2 dp when ultraCompact is true and
                        // 8 dp otherwise.
                        Spacer(modifier = Modifier.height((if (ultraCompact) 2 else 8).dp))
                        // Update status and both update actions are handled there; this section
                        // only forwards the state and the two callbacks.
                        SettingsAppUpdateSection(
                            appUpdate = appUpdate,
                            settingsLabelWidth = settingsLabelWidth,
                            onCheckAppUpdate = onCheckAppUpdate,
                            onDownloadInstallAppUpdate = onDownloadInstallAppUpdate,
                        )
    }
}
