package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/**
 * A trickled ICE candidate in its RTCIceCandidateInit form.
 */
@Serializable
data class PttIceCandidateInitDto(
    val candidate: String = "",
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
