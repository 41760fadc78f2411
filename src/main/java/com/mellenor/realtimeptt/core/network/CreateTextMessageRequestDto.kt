/*
 * Request body carrying message text plus a recall delay, serialized under the JSON key
 * recall_after_seconds and defaulting to zero.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateTextMessageRequestDto(
    val text: String,
    @SerialName("recall_after_seconds") val recallAfterSeconds: Int = 0,
)
