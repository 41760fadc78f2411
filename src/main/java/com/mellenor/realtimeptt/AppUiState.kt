/*
 * Gathers the app's whole screen state into one value, with startup and sign-in flags, one nested
 * state per feature (auth, talkgroups, contacts, conversations, calls, PTT terminal, settings,
 * updates, emergency), permission and background-protection flags, and an error text. Every
 * property has a default, so a no-argument construction gives the startup state, with
 * bootstrapping true and signingIn false.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState
import com.mellenor.realtimeptt.feature.messaging.TiandituLocationConfigSummary
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot
import com.mellenor.realtimeptt.feature.talkgroups.TalkgroupRosterState

/**
 * All properties are read-only, so updates are made with copy(). copy() takes the current values
 * as its defaults, so the two profile resolvers and defaultSettingsSnapshot() run only when an
 * instance is built without those arguments. They do not run again on each copy.
 */
data class AppUiState(
    val bootstrapping: Boolean = true,
    val signingIn: Boolean = false,
    val auth: AuthSessionState = AuthSessionState(),
    val loginForm: LoginFormState = LoginFormState(),
    val roster: TalkgroupRosterState = TalkgroupRosterState(),
    val contacts: ContactRosterState = ContactRosterState(),
    val conversations: ConversationListUiState = ConversationListUiState(),
    val voiceCalls: VoiceCallUiState = VoiceCallUiState(),
    val aiMode: AiModeUiState = AiModeUiState(),
    val directConversation: DirectConversationUiState = DirectConversationUiState(),
    val directPttOverlay: DirectPttOverlayUiState = DirectPttOverlayUiState(),
    val locationConfig: TiandituLocationConfigSummary = TiandituLocationConfigSummary(),
    val homeRealtimeNotice: HomeRealtimeNoticeState = HomeRealtimeNoticeState(),
    val terminal: PTTTerminalState = PTTTerminalState(),
    val diagnostics: NativeMediaDiagnosticsState = NativeMediaDiagnosticsState(),
    val settings: SettingsSnapshot = defaultSettingsSnapshot(),
    val accountDisplayNameSaving: Boolean = false,
    val appUpdate: AppUpdateUiState = AppUpdateUiState(),
    val emergency: EmergencySosState = EmergencySosState(),
    val channelReceiveUnlocked: Boolean = false,
    val deviceCapabilityProfile: DeviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve(),
    val terminalProductProfile: TerminalProductProfile = TerminalProductProfileResolver.resolve(),
    val overlayPermissionGranted: Boolean = false,
    val globalPttKeyAccessibilityEnabled: Boolean = false,
    val backgroundProtection: BackgroundProtectionSnapshot = BackgroundProtectionSnapshot(),
    val oemBackgroundAuthorizationAcknowledged: Boolean = false,
    val runtimeGuard: RuntimeGuardState = RuntimeGuardState(),
    val errorMessage: String = "",
)
