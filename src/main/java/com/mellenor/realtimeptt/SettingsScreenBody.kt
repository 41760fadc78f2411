/*
 * Lays out the settings screen as a vertical list of cards inside the area a scaffold gives it.
 * The constructor captures every value and callback once and invoke only reads them, so apart from
 * the two MutableState values, a changed setting shows only after the caller builds a new
 * instance. Padding and spacing are chosen with roundWatch first, then ultraCompact, then
 * compactLayout. A round watch gets 36.dp horizontal, 4.dp vertical and 7.dp between cards even if
 * ultraCompact is also set. compactLayout alone gives 12.dp and 12.dp with the usual 14.dp
 * spacing, and otherwise 20.dp and 14.dp apply.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

/** Scaffold content of the settings screen: the list of settings cards. */
internal class SettingsScreenBody(
    private val settingsBackgroundColor: Color,
    private val roundWatch: Boolean,
    private val ultraCompact: Boolean,
    private val compactLayout: Boolean,
    private val settingsBodyColor: Color,
    private val settingsBodyStyle: TextStyle,
    private val settingsLanguageSpacer: Dp,
    private val settings: SettingsSnapshot,
    private val onLocaleModeChange: (LocaleMode) -> Unit,
    private val settingsSectionSpacer: Dp,
    private val settingsLabelWidth: Dp,
    private val lastHardwareEvent: PTTHardwareIntentEvent,
    private val globalPttKeyAccessibilityEnabled: Boolean,
    private val onOpenGlobalPttKeySettings: () -> Unit,
    private val emergencySosFlashEntitled: Boolean,
    private val onEmergencySosFlashAlarmChange: (Boolean) -> Unit,
    private val emergencySosPhotoEntitled: Boolean,
    private val cameraPermissionGranted: Boolean,
    private val onEmergencySosPhotoCaptureChange: (Boolean) -> Unit,
    private val onRequestCameraPermission: () -> Unit,
    private val locationEntitled: Boolean,
    private val onLocationActiveTrackingChange: (Boolean) -> Unit,
    private val onScreenOffPttWithoutWakeChange: (Boolean) -> Unit,
    private val contactAliasEditAllowed: Boolean,
    private val onContactNameDisplayModeChange: (ContactNameDisplayMode) -> Unit,
    private val canHideScreenPtt: Boolean,
    private val onHideScreenPttChange: (Boolean) -> Unit,
    private val onPressCueChange: (Boolean) -> Unit,
    private val onReleaseCueChange: (Boolean) -> Unit,
    private val onAudioCalibrationChange: (PTTAudioCalibrationSettings) -> Unit,
    private val onOverlayEnabledChange: (Boolean) -> Unit,
    private val overlayPermissionGranted: Boolean,
    private val onRequestOverlayPermission: () -> Unit,
    private val onOverlayModeChange: (PTTOverlayMode) -> Unit,
    private val backgroundProtection: BackgroundProtectionSnapshot,
    private val onRequestBatteryOptimizationExemption: () -> Unit,
    private val onOpenOemBackgroundSettings: () -> Unit,
    private val onOpenAppDetails: () -> Unit,
    private val onDiagnosticsUploadEnabledChange: (Boolean) -> Unit,
    private val diagnostics: NativeMediaDiagnosticsState,
    private val onRunNativeMediaProbe: (NativeMediaProbeStage) -> Unit,
    private val auth: AuthSessionState,
    private val displayNameSelfEditAllowed: Boolean,
    private val displayNameDraft: MutableState<String>,
    private val displayNameEditorOpen: MutableState<Boolean>,
    private val accountDisplayNameSaving: Boolean,
    private val onAccountDisplayNameChange: (String) -> Unit,
    private val onSignOut: () -> Unit,
    private val appUpdate: AppUpdateUiState,
    private val onCheckAppUpdate: () -> Unit,
    private val onDownloadInstallAppUpdate: () -> Unit,
) {
    // Operator invoke lets an instance be passed where scaffold content is expected. The scaffold
    // supplies innerPadding, and everything else comes from the values captured in the
    // constructor.
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues,
    ) {
        // Background is applied before the inner padding so it also fills the area under the
        // scaffold's bars, while the list itself stays clear of them. The content padding below is
        // added inside that, as a second inset.
        AdaptiveSettingsList(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        settingsBackgroundColor,
                    ).padding(
                        innerPadding,
                    ),
            contentPadding =
                PaddingValues(
                    horizontal =
                        if (roundWatch) 36.dp else if (ultraCompact) 4.dp else if (compactLayout) 12.dp else 20.dp,
                    vertical =
                        if (roundWatch) 4.dp else if (ultraCompact) 4.dp else if (compactLayout) 12.dp else 20.dp,
                ),
            spacing = if (roundWatch) 7.dp else if (ultraCompact) 4.dp else 14.dp,
        ) {
            // Cards appear in the fixed order of the item calls below, so reordering those calls
            // changes the screen order. Each card gets only the values listed in its own call and
            // nothing else from this class.
            item {
                // This card and the contact-name card take their compact flag from compactLayout.
                // The floating button, background protection, native media, account and about
                // cards use ultraCompact instead.
                SettingsLanguageSection(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsLanguageSpacer = settingsLanguageSpacer,
                    settings = settings,
                    compactLayout = compactLayout,
                    onLocaleModeChange = onLocaleModeChange,
                )
            }
            // The hardware card receives the last hardware event and whether global key
            // accessibility is enabled. Its only callback opens the global key settings, and it is
            // given no callback that changes a stored setting.
            item {
                // The trailing () invokes the value returned by settingsHardwareSection inside
                // this item. The overlay, media, account and about cards use the same two-step
                // form, so keep it when moving or editing any of them.
                settingsHardwareSection(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settingsLabelWidth = settingsLabelWidth,
                    lastHardwareEvent = lastHardwareEvent,
                    globalPttKeyAccessibilityEnabled = globalPttKeyAccessibilityEnabled,
                    onOpenGlobalPttKeySettings = onOpenGlobalPttKeySettings,
                    settings = settings,
                )()
            }
            // The two SOS switches report through separate (Boolean) -> Unit callbacks. This is
            // the only card that receives the camera permission state.
            item {
                // Both entitlements and the camera permission are passed through unchanged.
                // Deciding which controls to enable, or whether to ask for the camera, is left to
                // the card through onRequestCameraPermission.
                EmergencySosSettingsContent(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    emergencySosFlashEntitled = emergencySosFlashEntitled,
                    settingsLabelWidth = settingsLabelWidth,
                    settings = settings,
                    onEmergencySosFlashAlarmChange = onEmergencySosFlashAlarmChange,
                    emergencySosPhotoEntitled = emergencySosPhotoEntitled,
                    cameraPermissionGranted = cameraPermissionGranted,
                    onEmergencySosPhotoCaptureChange = onEmergencySosPhotoCaptureChange,
                    onRequestCameraPermission = onRequestCameraPermission,
                )
            }
            // Cards behind a flag are left out of the list entirely rather than shown disabled, so
            // the number of items changes with these flags.
            if (locationEntitled) {
                // With all three optional cards present the list holds 15 items, and with none it
                // holds 12. The location card is the first of them and sits between the SOS card
                // and the screen-off switch.
                item {
                    // Only the active-tracking callback is passed, so active tracking is the only
                    // location change this card can report.
                    LocationSettingsContent(
                        settingsBodyColor = settingsBodyColor,
                        settingsBodyStyle = settingsBodyStyle,
                        settingsSectionSpacer = settingsSectionSpacer,
                        settings = settings,
                        onLocationActiveTrackingChange = onLocationActiveTrackingChange,
                    )
                }
            }
            // The testTag is the card's semantics tag for lookup. Keep it unchanged if anything
            // locates this switch by that string.
            item {
                // The switch state is read straight from settings.screenWakeSettings, and a flip
                // only calls onScreenOffPttWithoutWakeChange. The shown state changes once a new
                // snapshot arrives through a new instance of this class. Unlike the hide switch
                // below, this one is always in the list.
                SettingsSwitchCard(
                    color = settingsBodyColor,
                    style = settingsBodyStyle,
                    sectionSpacer = settingsSectionSpacer,
                    title = stringResource(R.string.screen_off_ptt_without_wake),
                    checked = settings.screenWakeSettings.screenOffPttWithoutWake,
                    onCheckedChange = onScreenOffPttWithoutWakeChange,
                    description = stringResource(R.string.screen_off_ptt_without_wake_description),
                    testTag = "settings-screen-off-ptt-without-wake",
                )
            }
            // contactAliasEditAllowed decides whether the contact-name card is in the list at all.
            // When it is false, onContactNameDisplayModeChange has no caller on this screen.
            if (contactAliasEditAllowed) {
                item {
                    // The card gets compactLayout rather than ultraCompact, so on an ultra-compact
                    // screen that is not also marked compactLayout it still receives false here.
                    ContactNameDisplaySection(
                        settingsBodyColor = settingsBodyColor,
                        settingsBodyStyle = settingsBodyStyle,
                        settingsSectionSpacer = settingsSectionSpacer,
                        settings = settings,
                        compactLayout = compactLayout,
                        onContactNameDisplayModeChange = onContactNameDisplayModeChange,
                    )
                }
            }
            // The switch only appears when canHideScreenPtt is set. The stored
            // settings.hideScreenPtt value is still passed as-is whenever it is shown.
            if (canHideScreenPtt) {
                item {
                    // This switch follows the same pattern as the screen-off switch. checked comes
                    // from settings.homeDisplaySettings.hideScreenPtt, and a change goes only to
                    // onHideScreenPttChange. The two calls differ only in title, description,
                    // value, callback and testTag.
                    SettingsSwitchCard(
                        color = settingsBodyColor,
                        style = settingsBodyStyle,
                        sectionSpacer = settingsSectionSpacer,
                        title = stringResource(R.string.screen_ptt_hidden),
                        checked = settings.homeDisplaySettings.hideScreenPtt,
                        onCheckedChange = onHideScreenPttChange,
                        description = stringResource(R.string.screen_ptt_hidden_description),
                        testTag = "settings-hide-screen-ptt",
                    )
                }
            }
            item {
                // Press and release cues arrive through two callbacks of the same type, (Boolean)
                // -> Unit. Swapping them in this call still compiles and would route each switch
                // to the other setting.
                AudioCuesSection(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settings = settings,
                    onPressCueChange = onPressCueChange,
                    onReleaseCueChange = onReleaseCueChange,
                )
            }
            item {
                // Calibration changes are reported as one whole PTTAudioCalibrationSettings value
                // through a single callback, rather than one callback per field.
                AudioCalibrationSection(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settings = settings,
                    onAudioCalibrationChange = onAudioCalibrationChange,
                )
            }
            // The overlay card takes both overlay setting callbacks, enable and mode, together
            // with the permission request. Like the hardware card, it is drawn through the
            // two-step call with a trailing ().
            item {
                // Overlay permission state and the request callback are passed together. The card
                // can then offer the request while the overlay switch is on but permission is
                // missing.
                OverlaySettingsContent(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settings = settings,
                    onOverlayEnabledChange = onOverlayEnabledChange,
                    overlayPermissionGranted = overlayPermissionGranted,
                    settingsLabelWidth = settingsLabelWidth,
                    onRequestOverlayPermission = onRequestOverlayPermission,
                    ultraCompact = ultraCompact,
                    onOverlayModeChange = onOverlayModeChange,
                )()
            }
            item {
                // Background protection is shown from the BackgroundProtectionSnapshot. The card
                // gets three separate callbacks: the battery-optimization exemption, the OEM
                // background settings and the app details page. All three are () -> Unit, so their
                // order in this call matters.
                SettingsBackgroundSectionContent(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    backgroundProtection = backgroundProtection,
                    settingsLabelWidth = settingsLabelWidth,
                    ultraCompact = ultraCompact,
                    onRequestBatteryOptimizationExemption = onRequestBatteryOptimizationExemption,
                    onOpenOemBackgroundSettings = onOpenOemBackgroundSettings,
                    onOpenAppDetails = onOpenAppDetails,
                )
            }
            item {
                // This card receives settings and the diagnostics upload callback only. The
                // NativeMediaDiagnosticsState named diagnostics is not passed here but to the
                // media card below.
                SettingsDebugSectionContent(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settings = settings,
                    onDiagnosticsUploadEnabledChange = onDiagnosticsUploadEnabledChange,
                )
            }
            item {
                // The media card gets the native media diagnostics state and
                // onRunNativeMediaProbe. That callback takes the NativeMediaProbeStage to run, so
                // the stage is chosen inside the card.
                SettingsMediaContent(
                    settingsBodyColor = settingsBodyColor,
                    settingsBodyStyle = settingsBodyStyle,
                    settingsSectionSpacer = settingsSectionSpacer,
                    settingsLabelWidth = settingsLabelWidth,
                    diagnostics = diagnostics,
                    ultraCompact = ultraCompact,
                    onRunNativeMediaProbe = onRunNativeMediaProbe,
                )()
            }
            // The account card is the only one given the auth session, displayNameSelfEditAllowed
            // and accountDisplayNameSaving. Its callbacks are onAccountDisplayNameChange and
            // onSignOut.
            item {
                // The draft text and editor-open flag are MutableState owned by the caller. The
                // card reads and writes those same instances, so their values are not reset when
                // this list recomposes.
                settingsAccountSection(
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
                )()
            }
            // The about card is last in the list. It gets appUpdate with two separate callbacks,
            // one to check for an update and one to download and install it.
            item {
                // Unlike the other cards, this one takes no color, style or section spacer.
                settingsAboutSection(
                    settingsLabelWidth = settingsLabelWidth,
                    settings = settings,
                    ultraCompact = ultraCompact,
                    appUpdate = appUpdate,
                    onCheckAppUpdate = onCheckAppUpdate,
                    onDownloadInstallAppUpdate = onDownloadInstallAppUpdate,
                )()
            }
        }
    }
}
