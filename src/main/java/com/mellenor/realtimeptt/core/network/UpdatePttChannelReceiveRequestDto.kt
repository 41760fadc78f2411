/*
 * Request body that turns channel receiving on or off, serialized under the key receive_enabled.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePttChannelReceiveRequestDto(
    @SerialName("receive_enabled")
    val receiveEnabled: Boolean,
)
