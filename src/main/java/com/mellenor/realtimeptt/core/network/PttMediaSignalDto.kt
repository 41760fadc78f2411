/*
 * Holds one serializable signaling message in which only type is required; every other field
 * defaults to null or false, so a message can carry any subset of them.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case wire keys map to camelCase properties through SerialName, and keys absent from the
 * input decode to the defaults below instead of failing.
 */
@Serializable
data class PttMediaSignalDto(
    val type: String,
    @SerialName("channel_id")
    val channelId: String? = null,
    @SerialName("media_session_id")
    val mediaSessionId: String? = null,
    val role: String? = null,
    val standby: Boolean = false,
    @SerialName("attempt_id")
    val attemptId: String? = null,
    @SerialName("burst_id")
    val burstId: String? = null,
    @SerialName("lease_version")
    val leaseVersion: Long? = null,
    val reason: String? = null,
    val candidate: PttIceCandidateInitDto? = null,
    val completed: Boolean = false,
    @SerialName("trickle_enabled")
    val trickleEnabled: Boolean = false
)
