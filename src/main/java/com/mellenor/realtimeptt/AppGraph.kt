/*
 * Converts network DTOs into the app's feature-level summary models, turns location summaries back
 * into request DTOs, and holds a few helpers: the session preferences DataStore, a device check
 * for HTTP/1 downloads and a diagnostic JSON builder. Most mappers copy fields one to one. The
 * ones with logic replace nulls with empty strings, fall back across JSON fields in AI chat
 * replies, turn sync payloads into strings and normalize feature keys. Nested DTOs go through
 * private helpers called only from their parent mapper, so just the top-level conversions are
 * public.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import com.mellenor.realtimeptt.core.model.VoiceCallParticipantSummary
import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.core.network.AiCapabilitiesDto
import com.mellenor.realtimeptt.core.network.AiChatResponseDto
import com.mellenor.realtimeptt.core.network.AiRealtimeContractDto
import com.mellenor.realtimeptt.core.network.ContactDto
import com.mellenor.realtimeptt.core.network.ConversationDto
import com.mellenor.realtimeptt.core.network.ConversationMemberDto
import com.mellenor.realtimeptt.core.network.LocationFixRequestDto
import com.mellenor.realtimeptt.core.network.LocationMessageAssetDto
import com.mellenor.realtimeptt.core.network.LocationReportDto
import com.mellenor.realtimeptt.core.network.LocationStatusReportRequestDto
import com.mellenor.realtimeptt.core.network.MessageDto
import com.mellenor.realtimeptt.core.network.PttIceServerDto
import com.mellenor.realtimeptt.core.network.SyncEventDto
import com.mellenor.realtimeptt.core.network.SyncEventsResponseDto
import com.mellenor.realtimeptt.core.network.TiandituLocationConfigDto
import com.mellenor.realtimeptt.core.network.TiandituTileLayerDto
import com.mellenor.realtimeptt.core.network.UserPreferencesDto
import com.mellenor.realtimeptt.core.network.VoiceCallDto
import com.mellenor.realtimeptt.core.network.VoiceCallParticipantDto
import com.mellenor.realtimeptt.core.network.VoiceMessageAssetDto
import com.mellenor.realtimeptt.feature.ai.AiCapabilitiesSummary
import com.mellenor.realtimeptt.feature.ai.AiChatResultSummary
import com.mellenor.realtimeptt.feature.ai.AiRealtimeContractSummary
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.calling.CallIceServerSummary
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import com.mellenor.realtimeptt.feature.messaging.ConversationMemberSummary
import com.mellenor.realtimeptt.feature.messaging.ConversationSummary
import com.mellenor.realtimeptt.feature.messaging.LocationFixSummary
import com.mellenor.realtimeptt.feature.messaging.LocationMessageAssetSummary
import com.mellenor.realtimeptt.feature.messaging.LocationReportSummary
import com.mellenor.realtimeptt.feature.messaging.LocationStatusSummary
import com.mellenor.realtimeptt.feature.messaging.MessageSummary
import com.mellenor.realtimeptt.feature.messaging.RealtimeSyncEventSummary
import com.mellenor.realtimeptt.feature.messaging.RealtimeSyncPageSummary
import com.mellenor.realtimeptt.feature.messaging.TiandituLocationConfigSummary
import com.mellenor.realtimeptt.feature.messaging.TiandituTileLayerSummary
import com.mellenor.realtimeptt.feature.messaging.VoiceMessageAssetSummary
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.UserPreferences
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The preferencesDataStore delegate keeps one DataStore per process for the "session" file, which
 * the library requires, so code should reach that file only through this extension and not build a
 * second DataStore for the same name.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Shared key name for the contact name display setting, declared internal so other files in the
 * module use the same spelling.
 */
internal const val CONTACT_NAME_DISPLAY_MODE_PREFERENCE_KEY = "contact_name_display_mode"

// Matches the Huawei MDS-AL00 device family by manufacturer, model, product or device name.
fun shouldUseHttp1ForAppUpdatePackageDownload(): Boolean {
    // Each Build field is trimmed and lowercased with Locale.ROOT so the match does not depend on
    // the device language, and orEmpty guards the platform-typed values before the string calls.
    val manufacturer = Build.MANUFACTURER.orEmpty().trim().lowercase(Locale.ROOT)
    val model = Build.MODEL.orEmpty().trim().lowercase(Locale.ROOT)
    val product = Build.PRODUCT.orEmpty().trim().lowercase(Locale.ROOT)
    val device = Build.DEVICE.orEmpty().trim().lowercase(Locale.ROOT)
    // The manufacturer must match, and then any one of model, product or device is enough; the
    // model is checked in both underscore and hyphen spellings. For example, a manufacturer of the
    // expected name with padding and capitals plus product "MDS-AL00CN" gives true, while the same
    // model under another manufacturer gives false.
    return manufacturer == "huawei" && (
        model == "mds_al00" ||
            model == "mds-al00" ||
            product == "mds-al00cn" ||
            device == "hwmds"
        )
}

/**
 * Builds a flat JSON object whose values are all JSON strings; an empty call gives {}.
 */
fun buildSimpleDiagnosticPayload(vararg pairs: Pair<String, String>): JsonObject =
    buildJsonObject {
        // Pairs are put in argument order, so if two pairs share a key the later value replaces
        // the earlier one.
        pairs.forEach { (key, value) ->
            put(key, JsonPrimitive(value))
        }
    }

/**
 * Unknown or blank mode strings from the server do not fail; the parser below turns them into
 * REMARK_FIRST.
 */
fun UserPreferencesDto.toUserPreferences(): UserPreferences = UserPreferences(
    contactNameDisplayMode = contactNameDisplayMode.toContactNameDisplayMode(),
)

/**
 * Produces the same tokens the parser below reads, so a round trip keeps the mode: "display_name"
 * parses back to DISPLAY_NAME_FIRST and "remark" reaches the else branch, giving REMARK_FIRST. The
 * when is exhaustive, so a new enum constant will not compile until it gets a token here.
 */
fun ContactNameDisplayMode.toPreferenceValue(): String = when (this) {
    ContactNameDisplayMode.REMARK_FIRST -> "remark"
    ContactNameDisplayMode.DISPLAY_NAME_FIRST -> "display_name"
}

/**
 * Input is trimmed and lowercased before matching, so " Display_Name " gives DISPLAY_NAME_FIRST,
 * while "", "remark" or any other text gives REMARK_FIRST.
 */
private fun String.toContactNameDisplayMode(): ContactNameDisplayMode =
    when (trim().lowercase(Locale.ROOT)) {
        "display_name" -> ContactNameDisplayMode.DISPLAY_NAME_FIRST
        else -> ContactNameDisplayMode.REMARK_FIRST
    }

/**
 * A null lastContactedAt becomes an empty string; every other field is copied as is.
 */
fun ContactDto.toContactSummary(): ContactSummary = ContactSummary(
    userId = userId,
    handle = handle,
    loginCode = loginCode,
    displayName = displayName,
    alias = alias,
    favorite = favorite,
    pinned = pinned,
    lastContactedAt = lastContactedAt.orEmpty(),
    visibilityReasons = visibilityReasons,
    canMessage = canMessage,
    canPttDirect = canPttDirect,
    canVoiceCall = canVoiceCall,
    activeSessionCount = activeSessionCount,
)

/**
 * Flags and provider fields are copied directly; each nested contract stays null when the server
 * leaves it out.
 */
fun AiCapabilitiesDto.toAiCapabilitiesSummary(): AiCapabilitiesSummary = AiCapabilitiesSummary(
    tenantId = tenantId,
    tenantEnabled = tenantEnabled,
    providerConfigured = providerConfigured,
    assistantEnabled = assistantEnabled,
    assistantProviderConfigured = assistantProviderConfigured,
    assistantProviderName = assistantProviderName,
    assistantProviderType = assistantProviderType,
    assistantModelName = assistantModelName,
    terminalAiModeEnabled = terminalAiModeEnabled,
    aiPushToTalkEnabled = aiPushToTalkEnabled,
    realtimeVoiceEnabled = realtimeVoiceEnabled,
    realtimeVoiceProviderConfigured = realtimeVoiceProviderConfigured,
    realtimeVoiceProviderName = realtimeVoiceProviderName,
    realtimeVoiceProviderType = realtimeVoiceProviderType,
    realtimeVoiceModelName = realtimeVoiceModelName,
    platformControlEnabled = platformControlEnabled,
    platformControlProviderConfigured = platformControlProviderConfigured,
    platformControlProviderName = platformControlProviderName,
    platformControlProviderType = platformControlProviderType,
    platformControlModelName = platformControlModelName,
    realtimeVoiceContract = realtimeVoiceContract?.toAiRealtimeContractSummary(),
    aiPushToTalkContract = aiPushToTalkContract?.toAiRealtimeContractSummary(),
)

/**
 * Used only by the capabilities mapper for both the realtime voice and AI push-to-talk contracts.
 */
private fun AiRealtimeContractDto.toAiRealtimeContractSummary(): AiRealtimeContractSummary = AiRealtimeContractSummary(
    version = version,
    websocketPath = websocketPath,
    binaryAudio = binaryAudio,
    jsonBase64Audio = jsonBase64Audio,
    runtimeMode = runtimeMode,
    inputAudioFormat = inputAudioFormat,
    inputMode = inputMode,
    inputSampleRate = inputSampleRate,
    inputChannels = inputChannels,
    outputAudioFormat = outputAudioFormat,
    outputSampleRate = outputSampleRate,
    outputChannels = outputChannels,
    maxAudioBytesPerMessage = maxAudioBytesPerMessage,
    sessionTimeoutSeconds = sessionTimeoutSeconds,
)

/**
 * Reads loose JSON objects with fallbacks. The session id prefers message.session_id, then
 * session.id, then "". The content prefers response.content over message.content. A JSON null
 * counts as missing through contentOrNull, but a key holding an object or array makes
 * jsonPrimitive throw rather than fall back. Example: message {"id":"m1","content":"hi"}, session
 * {"id":"s1"} and no response give aiSessionId "s1", messageId "m1" and content "hi".
 */
fun AiChatResponseDto.toAiChatResultSummary(): AiChatResultSummary = AiChatResultSummary(
    aiSessionId = message?.get("session_id")?.jsonPrimitive?.contentOrNull
        ?: session?.get("id")?.jsonPrimitive?.contentOrNull
        ?: "",
    messageId = message?.get("id")?.jsonPrimitive?.contentOrNull.orEmpty(),
    content = response?.get("content")?.jsonPrimitive?.contentOrNull
        ?: message?.get("content")?.jsonPrimitive?.contentOrNull
        ?: "",
)

/**
 * Participants are mapped in list order; the other fields are copied unchanged, nulls included.
 */
fun VoiceCallDto.toVoiceCallSummary(): VoiceCallSummary = VoiceCallSummary(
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

/**
 * Used only by the voice call mapper for each participant.
 */
private fun VoiceCallParticipantDto.toVoiceCallParticipantSummary(): VoiceCallParticipantSummary = VoiceCallParticipantSummary(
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
 * Missing username, credential or credential type become empty strings, so callers test for
 * emptiness rather than null; urls is copied as is.
 */
fun PttIceServerDto.toCallIceServerSummary(): CallIceServerSummary = CallIceServerSummary(
    urls = urls,
    username = username.orEmpty(),
    credential = credential.orEmpty(),
    credentialType = credentialType.orEmpty(),
)

/**
 * The last message goes through the public toMessageSummary, so conversation previews and message
 * lists get the same mapping.
 */
fun ConversationDto.toConversationSummary(): ConversationSummary = ConversationSummary(
    id = id,
    kind = kind,
    title = title,
    createdByUserId = createdByUserId,
    createdAt = createdAt,
    lastEventSequence = lastEventSequence,
    lastEventAt = lastEventAt,
    lastMessage = lastMessage?.toMessageSummary(),
    members = members.map { it.toConversationMemberSummary() },
)

/**
 * Used only by the conversation mapper for each member.
 */
private fun ConversationMemberDto.toConversationMemberSummary(): ConversationMemberSummary =
    ConversationMemberSummary(
        userId = userId,
        handle = handle,
        loginCode = loginCode,
        displayName = displayName,
        role = role,
        joinedAt = joinedAt,
    )

/**
 * Voice and location assets stay null when absent; a null recalledAt becomes "", while
 * recallReason is copied unchanged.
 */
fun MessageDto.toMessageSummary(): MessageSummary = MessageSummary(
    id = id,
    conversationId = conversationId,
    senderUserId = senderUserId,
    senderHandle = senderHandle,
    senderDisplayName = senderDisplayName,
    kind = kind,
    text = text,
    voice = voice?.toVoiceMessageAssetSummary(),
    location = location?.toLocationMessageAssetSummary(),
    createdAt = createdAt,
    recalled = recalled,
    recalledAt = recalledAt.orEmpty(),
    recallReason = recallReason,
)

/**
 * Used only by the message mapper when a voice asset is present.
 */
private fun VoiceMessageAssetDto.toVoiceMessageAssetSummary(): VoiceMessageAssetSummary =
    VoiceMessageAssetSummary(
        downloadUrl = downloadUrl,
        mimeType = mimeType,
        sizeBytes = sizeBytes,
        durationMs = durationMs,
    )

/**
 * Used only by the message mapper when a location asset is present.
 */
private fun LocationMessageAssetDto.toLocationMessageAssetSummary(): LocationMessageAssetSummary =
    LocationMessageAssetSummary(
        reportId = reportId,
        latitude = latitude,
        longitude = longitude,
        altitudeM = altitudeM,
        accuracyM = accuracyM,
        provider = provider,
        capturedAt = capturedAt,
        label = label,
        address = address,
        mapUrl = mapUrl,
    )

/**
 * Copies a stored location report field by field, including trust level and validation code, with
 * no checks.
 */
fun LocationReportDto.toLocationReportSummary(): LocationReportSummary =
    LocationReportSummary(
        id = id,
        userId = userId,
        userDisplayName = userDisplayName,
        deviceLabel = deviceLabel,
        provider = provider,
        latitude = latitude,
        longitude = longitude,
        altitudeM = altitudeM,
        accuracyM = accuracyM,
        capturedAt = capturedAt,
        receivedAt = receivedAt,
        trustLevel = trustLevel,
        validationCode = validationCode,
    )

/**
 * Goes the other way, from app model to request body. The device label comes from
 * AndroidClientMetadata for the given profile, and the version name and code are fixed literals
 * that also appear in the status report builder below, so changing one needs the other changed to
 * match.
 */
fun LocationFixSummary.toLocationFixRequestDto(terminalProductProfile: TerminalProductProfile): LocationFixRequestDto =
    LocationFixRequestDto(
        deviceLabel = AndroidClientMetadata.deviceLabel(terminalProductProfile),
        clientVersion = "1.0.220",
        clientBuild = 10220,
        provider = provider,
        latitude = latitude,
        longitude = longitude,
        altitudeM = altitudeM,
        accuracyM = accuracyM,
        verticalAccuracyM = verticalAccuracyM,
        bearingDeg = bearingDeg,
        speedMps = speedMps,
        isMockLocation = isMockLocation,
        capturedAt = capturedAt,
    )

/**
 * The summary's provider is sent as provider. lastFixProvider is a separate field.
 */
fun LocationStatusSummary.toLocationStatusReportRequestDto(terminalProductProfile: TerminalProductProfile): LocationStatusReportRequestDto =
    LocationStatusReportRequestDto(
        deviceLabel = AndroidClientMetadata.deviceLabel(terminalProductProfile),
        appVersionName = "1.0.220",
        appVersionCode = 10220,
        status = status,
        mode = mode,
        activeTrackingEnabled = activeTrackingEnabled,
        permissionGranted = permissionGranted,
        locationEnabled = locationEnabled,
        gpsProviderEnabled = gpsProviderEnabled,
        networkProviderEnabled = networkProviderEnabled,
        passiveProviderEnabled = passiveProviderEnabled,
        provider = provider,
        lastFixProvider = lastFixProvider,
        lastFixCapturedAt = lastFixCapturedAt,
        lastFixAccuracyM = lastFixAccuracyM,
        lastFixAgeMs = lastFixAgeMs,
        isMockLocation = isMockLocation,
        satelliteCount = satelliteCount,
        usedInFixCount = usedInFixCount,
        hasAlmanacCount = hasAlmanacCount,
        hasEphemerisCount = hasEphemerisCount,
        cn0MeanDbHz = cn0MeanDbHz,
        top4Cn0MeanDbHz = top4Cn0MeanDbHz,
        ttffMs = ttffMs,
        batteryLevelPct = batteryLevelPct,
        batteryCharging = batteryCharging,
        networkType = networkType,
        errorCode = errorCode,
        errorMessage = errorMessage,
        capturedAt = capturedAt,
    )

/**
 * Copies the map location config as is, including the key and subdomain list, and maps each tile
 * layer in order.
 */
fun TiandituLocationConfigDto.toTiandituLocationConfigSummary(): TiandituLocationConfigSummary =
    TiandituLocationConfigSummary(
        enabled = enabled,
        clientType = clientType,
        app = app,
        tk = tk,
        tileSubdomains = tileSubdomains,
        defaultLayer = defaultLayer,
        reportMinIntervalSeconds = reportMinIntervalSeconds,
        reportMaxAgeSeconds = reportMaxAgeSeconds,
        tileLayers = tileLayers.map { it.toTiandituTileLayerSummary() },
    )

/**
 * Used only by the config mapper for each tile layer.
 */
private fun TiandituTileLayerDto.toTiandituTileLayerSummary(): TiandituTileLayerSummary =
    TiandituTileLayerSummary(
        id = id,
        base = base,
        label = label,
    )

/**
 * Items keep the server's order and nextAfter is copied unchanged.
 */
fun SyncEventsResponseDto.toRealtimeSyncPageSummary(): RealtimeSyncPageSummary = RealtimeSyncPageSummary(
    items = items.map { it.toRealtimeSyncEventSummary() },
    nextAfter = nextAfter,
)

/**
 * The payload is turned into compact JSON text, so consumers must parse it again; a missing
 * payload becomes "", not "null".
 */
private fun SyncEventDto.toRealtimeSyncEventSummary(): RealtimeSyncEventSummary =
    RealtimeSyncEventSummary(
        sequence = sequence,
        scope = scope,
        conversationId = conversationId,
        type = type,
        actorUserId = actorUserId,
        payloadJson = payload?.toString().orEmpty(),
        createdAt = createdAt,
    )

/**
 * authenticated depends only on whether the token has non-whitespace text, so a token of spaces
 * gives false; the token itself is not copied into the state, and feature keys are normalized on
 * the way.
 */
fun PersistedSession.toAuthSessionState(): AuthSessionState = AuthSessionState(
    actorId = actorId,
    actorType = actorType,
    email = email,
    loginCode = loginCode,
    displayName = displayName,
    sessionId = sessionId,
    deviceName = deviceName,
    featureKeys = featureKeys.normalizedFeatureKeys(),
    expiresAt = expiresAt,
    authenticated = token.isNotBlank(),
)

/**
 * Trims and lowercases each key, drops blank ones and collapses duplicates. For example, [" Chat",
 * "chat", "  ", "PTT"] gives {"chat", "ptt"}, and an empty input gives an empty set.
 */
fun Iterable<String>.normalizedFeatureKeys(): Set<String> = mapNotNull { value ->
    value.trim().lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
}.toSet()
