/*
 * Value type holding a voice message's download URL, MIME type, size in bytes and duration in
 * milliseconds.
 */
package com.mellenor.realtimeptt.feature.messaging

data class VoiceMessageAssetSummary(
    val downloadUrl: String,
    val mimeType: String,
    val sizeBytes: Long,
    val durationMs: Int,
)
