/*
 * Record of one granted audio session: owner, key, channel, held resources, and the time it was
 * granted.
 */
package com.mellenor.realtimeptt.core.model

data class AudioSessionLease(
    val id: String,
    val owner: AudioSessionOwner,
    val key: String,
    val channelId: String,
    val resources: Set<AudioSessionResource>,
    val grantedAtElapsedMs: Long,
)
