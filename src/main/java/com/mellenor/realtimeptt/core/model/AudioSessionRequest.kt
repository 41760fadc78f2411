/*
 * Asks for an audio session for one owner; channel and reason default to empty strings.
 */
package com.mellenor.realtimeptt.core.model

data class AudioSessionRequest(
    val owner: AudioSessionOwner,
    val key: String,
    val channelId: String = "",
    val reason: String = "",
)
