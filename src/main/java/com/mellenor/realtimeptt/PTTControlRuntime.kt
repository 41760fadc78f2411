package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.PttChannelDto
import com.mellenor.realtimeptt.core.network.PttChannelStateDto
import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.core.network.PttEventDto
import com.mellenor.realtimeptt.core.network.PttFloorStateDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandResultDto
import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

import java.util.Locale
import java.util.UUID

private const val RUNTIME_ASSIGNMENT_SCHEMA_VERSION = 1

private const val RUNTIME_NETWORK_PROBE_SCHEMA_VERSION = 1

private const val WEBSOCKET_STATUS_APP_UPDATE_REQUIRED = "app_update_required"

private const val WEBSOCKET_STATUS_CHANNEL_REJOINING = "channel_rejoining"

private const val WEBSOCKET_STATUS_PHONE_CALL = "phone_call"

private const val APP_VERSION_UNSUPPORTED_CODE = "app_version_unsupported"

private const val GENERIC_REQUEST_FAILED_NOTICE = "request failed"

private const val PHONE_CALL_ACTIVE_NOTICE = "System phone call active. PTT audio is paused."

private const val STANDALONE_VOICE_CALL_ACTIVE_NOTICE = "Voice call active. PTT is paused until the call ends."

private const val RUNTIME_NETWORK_PROBE_MAX_PARALLEL_REQUESTS = 8

private const val RUNTIME_NETWORK_PROBE_MAX_CANDIDATES = 8

private const val RUNTIME_NETWORK_PROBE_MAX_COMPLETION_ATTEMPTS = 8

private val AUTH_EXPIRED_HTTP_CODES = setOf(401)

private val localPublisherStates = setOf("requesting", "connecting", "talking", "releasing")



private val retainedControlDiagnosticEvents = setOf(
    "control.bind_session",
    "control.websocket_connect",
    "control.websocket_opened",
    "control.websocket_ready",
    "control.websocket_closed",
    "control.websocket_failure",
    "control.websocket_ready_timeout",
    "control.heartbeat_not_joined",
    "control.heartbeat_failure",
    "control.auto_rejoin_failed"
)

/**
 * Every event here is also in retainedControlDiagnosticEvents; keep this set a subset of that one
 * when adding events.
 */
private val autoEscalatingControlDiagnosticEvents = setOf(
    "control.websocket_closed",
    "control.websocket_failure",
    "control.websocket_ready_timeout",
    "control.heartbeat_not_joined",
    "control.heartbeat_failure",
    "control.auto_rejoin_failed"
)

// Realtime notices are not surfaced to the user; every input yields a blank notice.
internal fun String.userFacingRealtimeNoticeOrBlank(): String {
    val normalizedMessage = trim()
    if (normalizedMessage.equals("request failed", ignoreCase = true)) {
        return ""
    }
    if (normalizedMessage == "请求失败") {
        return ""
    }
    return ""
}

fun PttChannelDto.toTalkgroupSummary(): TalkgroupSummary {
    // A null or blank organizationUnitName falls back to a scope derived from channelMode, so an
    // "allcall" channel with no unit shows "global".
    return TalkgroupSummary(
        id,
        name,
        channelMode,
        organizationUnitName?.takeIf { it.isNotBlank() } ?: defaultScopeFor(channelMode),
        memberCount,
        myRole,
        receiveEnabled,
        currentSelected
    )
}

/**
 * Only "allcall" maps to "global"; "group" and any unknown mode both give "general".
 */
private fun defaultScopeFor(channelMode: String): String {
    return when (channelMode) {
        "allcall" -> "global"
        "group" -> "general"
        else -> "general"
    }
}

fun isPTTChannelHomeRoutingErrorCode(value: String): Boolean {
    val homeRoutingCodes = setOf("edge_ptt_channel_not_home", "ptt_channel_not_home")
    // Locale.ROOT keeps lowercasing independent of the device locale, so " PTT_Channel_Not_Home "
    // still matches.
    return value.trim().lowercase(Locale.ROOT) in homeRoutingCodes
}

internal fun PttRealtimeCommandResultDto.toCommandResponse(): PttCommandResponseDto {
    // A failed result becomes an ApiException with a fallback message when blank and an empty code
    // when null.
    if (!success) {
        throw ApiException(
            message = message?.takeIf { it.isNotBlank() } ?: "PTT command failed",
            errorCode = code.orEmpty()
        )
    }
    // A successful result missing state or event counts as a malformed response, not an API error.
    return PttCommandResponseDto(
        state = state ?: throw IllegalStateException("PTT command response did not include state"),
        event = event ?: throw IllegalStateException("PTT command response did not include event")
    )
}

internal fun PttRealtimeCommandResultDto.toFloorCommandResponse(
    channelId: String,
    currentState: PttChannelStateDto?,
    localSessionId: String
): PttCommandResponseDto {
    if (!success) {
        throw ApiException(
            message = message?.takeIf { it.isNotBlank() } ?: "PTT command failed",
            errorCode = code.orEmpty()
        )
    }
    // A full state and event pair wins; the floor-only merge below runs only when either is
    // missing.
    if (state != null && event != null) {
        return PttCommandResponseDto(state = state, event = event)
    }
    // Floor-only responses are merged into the cached state of the same channel.
    val responseFloor = floor ?: throw IllegalStateException("PTT floor response did not include floor state")
    val resolvedChannelId = channelId
    // The cached state is used only for the same channel; a null or other-channel state fails
    // rather than reporting the wrong channel.
    val resolvedState = currentState
        ?.takeIf { it.channel.id == resolvedChannelId }
        ?.let { channelState ->
            withSynthesizedJoinedOwner(
                channelState = channelState.copy(floor = responseFloor),
                floor = responseFloor,
                localSessionId = localSessionId
            )
        }
        ?: throw IllegalStateException("PTT floor response did not include channel state")
    // The event is always reported as a floor grant, timed at the floor's grantedAt.
    return PttCommandResponseDto(
        state = resolvedState,
        event = PttEventDto(
            type = "ptt.floor.granted",
            channelId = resolvedChannelId,
            actorUserId = responseFloor.ownerUserId,
            sessionId = responseFloor.ownerSessionId,
            createdAt = responseFloor.grantedAt,
            state = resolvedState
        )
    )
}

// When the local session owns the floor, it is listed as a joined session.
private fun withSynthesizedJoinedOwner(
    channelState: PttChannelStateDto,
    floor: PttFloorStateDto,
    localSessionId: String
): PttChannelStateDto {
    // A blank local session id never counts as the owner, even if ownerSessionId is also blank.
    if (localSessionId.isBlank() || floor.ownerSessionId != localSessionId) {
        return channelState
    }
    return channelState.copy(
        activeSessions = buildList {
            // Any existing entry for the local session is dropped first, so the owner appears
            // once, at the end of the list.
            channelState.activeSessions
                .filterNot { it.sessionId == localSessionId }
                .forEach(::add)
            // The entry is rebuilt from the floor owner fields, with joinedAt and heartbeatAt both
            // set to the grant time.
            add(
                PttSessionPresenceDto(
                    sessionId = floor.ownerSessionId,
                    userId = floor.ownerUserId,
                    handle = floor.ownerHandle,
                    loginCode = floor.ownerLoginCode,
                    displayName = floor.ownerDisplayName,
                    state = "joined",
                    joinedAt = floor.grantedAt,
                    lastHeartbeatAt = floor.grantedAt
                )
            )
        }
    )
}

internal fun String.isTechnicalIdentity(): Boolean {
    val normalized = trim()
    // Matches a UUID, "u" or "U" followed by 12 or more hex digits, or 24 to 32 bare hex digits,
    // e.g. "u0123456789ab".
    return runCatching { UUID.fromString(normalized) }.isSuccess ||
        normalized.matches(Regex("^[uU][0-9a-fA-F]{12,}$")) ||
        normalized.matches(Regex("^[0-9a-fA-F]{24,32}$"))
}
