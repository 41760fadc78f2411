/*
 * Holds a chat reply as three raw JSON objects, each null when the payload omits it.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AiChatResponseDto(
    val session: JsonObject? = null,
    val message: JsonObject? = null,
    val response: JsonObject? = null
)
