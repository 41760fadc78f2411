package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/**
 * The edge session a runtime assignment ticket was exchanged for.
 */
@Serializable
data class RuntimeEdgeSessionDto(
    val id: String = "",
)
