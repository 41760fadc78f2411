/*
 * Request body that names a tool to run, with its arguments, a confirm flag and a session id.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only toolName is required; the other fields default to an empty object, false or an empty
 * string.
 */
@Serializable
data class AiActionRequestDto(
    @SerialName("tool_name") val toolName: String,
    val arguments: JsonObject = JsonObject(emptyMap()),
    val confirm: Boolean = false,
    @SerialName("ai_session_id") val aiSessionId: String = "",
)
