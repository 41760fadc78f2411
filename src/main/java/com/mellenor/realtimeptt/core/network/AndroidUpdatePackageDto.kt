/*
 * Describes an Android package download: file name, URL, SHA-256 string, byte size and content
 * type, with snake_case JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so input missing any key still decodes, and contentType falls back to
 * the APK MIME type.
 */
@Serializable
data class AndroidUpdatePackageDto(
    @SerialName("file_name")
    val fileName: String = "",
    @SerialName("download_url")
    val downloadUrl: String = "",
    val sha256: String = "",
    @SerialName("size_bytes")
    val sizeBytes: Long = 0,
    @SerialName("content_type")
    val contentType: String = "application/vnd.android.package-archive",
)
