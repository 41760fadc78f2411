/*
 * Feature keys checked against an AuthSessionState, plus a helper that is true when any of the
 * three AI keys is granted.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

object FeatureKeys {
    const val VOICE_CALL = "voice_call"
    const val VIDEO_CALL = "video_call"
    const val GPS_LOCATION = "gps_location"
    const val AI_ASSISTANT = "ai_assistant"
    const val AI_TERMINAL_MODE = "ai_terminal_mode"
    const val AI_PLATFORM_CONTROL = "ai_platform_control"
    const val ACCOUNT_DISPLAY_NAME_SELF_EDIT = "account_display_name_self_edit"
    const val CONTACT_ALIAS_SELF_EDIT = "contact_alias_self_edit"
    const val EMERGENCY_SOS = "emergency_sos"
    const val EMERGENCY_SOS_PHOTO = "emergency_sos_photo"
    const val EMERGENCY_SOS_FLASH = "emergency_sos_flash"
}

/**
 * True when the session grants assistant, terminal mode or platform control; the checks run in
 * that order and stop at the first true.
 */
fun AuthSessionState.hasAnyAiFeature(): Boolean =
    hasFeature(FeatureKeys.AI_ASSISTANT) ||
        hasFeature(FeatureKeys.AI_TERMINAL_MODE) ||
        hasFeature(FeatureKeys.AI_PLATFORM_CONTROL)
