package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.VoiceCallParticipantSummary
import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.core.network.MessageDto
import com.mellenor.realtimeptt.core.network.VoiceCallDto
import com.mellenor.realtimeptt.core.network.VoiceCallParticipantDto
import com.mellenor.realtimeptt.core.network.VoiceMessageAssetDto
import com.mellenor.realtimeptt.feature.messaging.LocationMessageAssetSummary
import com.mellenor.realtimeptt.feature.messaging.MessageSummary
import com.mellenor.realtimeptt.feature.messaging.VoiceMessageAssetSummary
import com.mellenor.realtimeptt.feature.settings.DeviceDiagnosticsSettings
import com.mellenor.realtimeptt.feature.settings.EmergencySosSettings
import com.mellenor.realtimeptt.feature.settings.HardwarePttBinding
import com.mellenor.realtimeptt.feature.settings.HomeDisplaySettings
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.LocationTrackingSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCueSettings
import com.mellenor.realtimeptt.feature.settings.PTTOverlaySettings
import com.mellenor.realtimeptt.feature.settings.ScreenWakeSettings
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

private const val GENERIC_REQUEST_FAILED_NOTICE = "request failed"

/**
 * Blank text, the generic failure text and routine settings confirmations never become errors.
 */
internal fun String.shouldPromoteTerminalNoticeToError(): Boolean =
    trim().isNotBlank() &&
        !isGenericRequestFailureNotice() &&
        !isTechnicalManagementNotice()

internal fun String.isGenericRequestFailureNotice(): Boolean {
    val trimmed = trim()
    // The English text matches in any case; the Chinese literal must match exactly after trimming.
    return trimmed.equals(GENERIC_REQUEST_FAILED_NOTICE, ignoreCase = true) || trimmed == "请求失败"
}

private fun String.isTechnicalManagementNotice(): Boolean =
    trim().let { trimmed ->
        trimmed.equals("Feature permissions updated.", ignoreCase = true) ||
            trimmed.equals("Talkgroup settings updated.", ignoreCase = true) ||
            trimmed.equals("Organization settings updated.", ignoreCase = true) ||
            trimmed.equals("Account settings updated.", ignoreCase = true)
    }

internal fun pttIdentityLabel(
    displayName: String,
    loginCode: String,
    handle: String,
    userId: String,
): String {
    // Display names and handles that look like raw ids are dropped; the login code is kept as
    // given.
    val name = displayName.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    val code = loginCode.trim()
    val fallbackHandle = handle.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    return when {
        // For example, name "Ops" and code "A1" give "Ops · A1"; with neither, the handle, then
        // the untrimmed userId, is used.
        name.isNotBlank() && code.isNotBlank() -> "$name · $code"
        name.isNotBlank() -> name
        code.isNotBlank() -> code
        fallbackHandle.isNotBlank() -> fallbackHandle
        else -> userId
    }
}

/** True for UUIDs, "u"-prefixed hex ids and bare hex ids that shouldn't be shown as names. */
internal fun String.isTechnicalIdentity(): Boolean {
    val value = trim()
    // Matches an 8-4-4-4-12 hex UUID, "u" plus 12 or more hex digits, or 24 to 32 bare hex digits,
    // so a long all-digit string also counts.
    return value.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) ||
        value.matches(Regex("^[uU][0-9a-fA-F]{12,}$")) ||
        value.matches(Regex("^[0-9a-fA-F]{24,32}$"))
}

internal fun MessageDto.toMessageSummary(): MessageSummary =
    MessageSummary(
        id = id,
        conversationId = conversationId,
        senderUserId = senderUserId,
        senderHandle = senderHandle,
        senderDisplayName = senderDisplayName,
        kind = kind,
        text = text,
        voice = voice?.toVoiceMessageAssetSummary(),
        location = location?.let {
            LocationMessageAssetSummary(
                reportId = it.reportId,
                latitude = it.latitude,
                longitude = it.longitude,
                altitudeM = it.altitudeM,
                accuracyM = it.accuracyM,
                provider = it.provider,
                capturedAt = it.capturedAt,
                label = it.label,
                address = it.address,
                mapUrl = it.mapUrl,
            )
        },
        createdAt = createdAt,
        recalled = recalled,
        recalledAt = recalledAt.orEmpty(),
        recallReason = recallReason,
    )

internal fun VoiceCallDto.toVoiceCallSummary(): VoiceCallSummary =
    VoiceCallSummary(
        id = id,
        callMode = callMode,
        mediaProfile = mediaProfile,
        status = status,
        title = title,
        createdByUserId = createdByUserId,
        maxParticipants = maxParticipants,
        startedAt = startedAt,
        endedAt = endedAt,
        endReason = endReason,
        recordingRequired = recordingRequired,
        recordingNotice = recordingNotice,
        recordingRetentionDays = recordingRetentionDays,
        createdAt = createdAt,
        updatedAt = updatedAt,
        participants = participants.map { it.toVoiceCallParticipantSummary() },
    )

private fun VoiceCallParticipantDto.toVoiceCallParticipantSummary(): VoiceCallParticipantSummary =
    VoiceCallParticipantSummary(
        userId = userId,
        handle = handle,
        displayName = displayName,
        role = role,
        status = status,
        joinedAt = joinedAt,
        leftAt = leftAt,
        updatedAt = updatedAt,
    )

/**
 * Null when the user is not in the call; the first match wins if the id repeats.
 */
internal fun VoiceCallSummary.currentParticipant(currentUserId: String): VoiceCallParticipantSummary? =
    participants.firstOrNull { it.userId == currentUserId }

/**
 * A user missing from the participants never sees the call.
 */
internal fun VoiceCallSummary.isVisibleVoiceCallFor(currentUserId: String): Boolean =
    status != "ended" && currentParticipant(currentUserId)?.status in listOf("ringing", "answered")

/**
 * The call named by currentCallId wins; otherwise any active call the user has answered is used.
 * Null if none qualifies.
 */
internal fun VoiceCallUiState.currentMediaTarget(currentUserId: String): VoiceCallSummary? =
    activeCalls.firstOrNull { call ->
        call.id == currentCallId && call.status == "active" && call.currentParticipant(currentUserId)?.status == "answered"
    } ?: activeCalls.firstOrNull { call ->
        call.status == "active" && call.currentParticipant(currentUserId)?.status == "answered"
    }

/**
 * Calls the user started are skipped, so an outgoing call never shows as incoming.
 */
internal fun VoiceCallUiState.currentIncomingRingingCall(currentUserId: String): VoiceCallSummary? =
    activeCalls.firstOrNull { call ->
        call.status == "ringing" &&
            call.createdByUserId != currentUserId &&
            call.currentParticipant(currentUserId)?.status == "ringing"
    }

private fun VoiceMessageAssetDto.toVoiceMessageAssetSummary(): VoiceMessageAssetSummary =
    VoiceMessageAssetSummary(
        downloadUrl = downloadUrl,
        mimeType = mimeType,
        sizeBytes = sizeBytes,
        durationMs = durationMs,
    )

/**
 * Fallback values used when no stored settings exist; the hardware key is bound through a down/up
 * broadcast action pair.
 */
internal fun defaultSettingsSnapshot(): SettingsSnapshot =
    SettingsSnapshot(
        localeMode = LocaleMode.FOLLOW_SYSTEM,
        operatorName = "examplecorp",
        operatorWebsite = "https://www.examplecorp.example",
        defaultServerName = "https://www.pttservice.example",
        defaultTeamName = "demoteam",
        hardwarePttBinding = HardwarePttBinding(
            startAction = "android.intent.action.PTT.down",
            stopAction = "android.intent.action.PTT.up",
        ),
        audioCue = PTTAudioCueSettings(),
        overlay = PTTOverlaySettings(),
        screenWake = ScreenWakeSettings(),
        homeDisplay = HomeDisplaySettings(),
        terminalDiagnostics = DeviceDiagnosticsSettings(),
        emergencySos = EmergencySosSettings(),
        locationTracking = LocationTrackingSettings(),
        pttAudioCalibration = PTTAudioCalibrationSettings(),
    )
