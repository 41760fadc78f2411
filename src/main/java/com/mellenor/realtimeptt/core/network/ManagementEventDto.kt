package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/**
 * A server-side management change, such as "user.updated" or "app.version_policy.updated"; only
 * its type is read.
 */
@Serializable
data class ManagementEventDto(
    val type: String,
)
