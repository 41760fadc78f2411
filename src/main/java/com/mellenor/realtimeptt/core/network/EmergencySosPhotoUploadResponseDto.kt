package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The stored SOS photo; decoding fails without asset.
 */
@Serializable
data class EmergencySosPhotoUploadResponseDto(
    val asset: EmergencySosPhotoAssetDto,
)

@Serializable
data class EmergencySosPhotoAssetDto(
    val id: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
)
