package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The voice part of a message; download_url is fetched with the session token.
 */
@Serializable
data class VoiceMessageAssetDto(
    @SerialName("download_url") val downloadUrl: String = "",
    @SerialName("mime_type") val mimeType: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("duration_ms") val durationMs: Int = 0,
)
