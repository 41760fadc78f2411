/*
 * Describes an Android update manifest that kotlinx.serialization decodes, with SerialName mapping
 * snake_case JSON keys onto camelCase properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false, zero, an empty string, "stable"
 * for channel, or null for packageInfo instead of failing; the JSON key package maps to
 * packageInfo.
 */
@Serializable
data class AndroidUpdateManifestDto(
    @SerialName("update_available") val updateAvailable: Boolean = false,
    val reason: String = "",
    @SerialName("variant_id") val variantId: String = "",
    val targeted: Boolean = false,
    val channel: String = "stable",
    @SerialName("current_version_code") val currentVersionCode: Int = 0,
    @SerialName("current_version_name") val currentVersionName: String = "",
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("latest_version_name") val latestVersionName: String = "",
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("release_notes") val releaseNotes: String = "",
    @SerialName("published_at") val publishedAt: String = "",
    @SerialName("package") val packageInfo: AndroidUpdatePackageDto? = null
)
