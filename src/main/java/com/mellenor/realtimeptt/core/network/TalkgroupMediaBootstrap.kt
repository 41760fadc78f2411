package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/** Media bootstrap for a talkgroup. */
@Serializable
data class TalkgroupMediaBootstrap(
    val channelId: String,
    val iceUrls: List<String>,
    val trickleEnabled: Boolean,
)
