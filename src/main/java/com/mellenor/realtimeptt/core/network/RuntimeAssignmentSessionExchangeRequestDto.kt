/*
 * Request body holding a ticket and, under client_instance_id, an instance id that defaults to
 * empty.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuntimeAssignmentSessionExchangeRequestDto(
    val ticket: String,
    @SerialName("client_instance_id")
    val clientInstanceId: String = "",
)
