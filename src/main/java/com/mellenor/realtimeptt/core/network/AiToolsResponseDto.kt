/*
 * Decodes a tool list as raw JSON objects; absent fields default to disabled and empty.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AiToolsResponseDto(
    val enabled: Boolean = false,
    val tools: List<JsonObject> = emptyList()
)
