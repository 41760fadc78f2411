/*
 * Serializable request that asks for a media session from a role, two flags and a session
 * description offer.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing flags decode as false and a missing attempt_id as null.
 */
@Serializable
data class CreatePttMediaSessionRequestDto(
    val role: String,
    val standby: Boolean = false,
    @SerialName("resident_hot") val residentHot: Boolean = false,
    @SerialName("attempt_id") val attemptId: String? = null,
    val offer: SessionDescriptionDto,
)
