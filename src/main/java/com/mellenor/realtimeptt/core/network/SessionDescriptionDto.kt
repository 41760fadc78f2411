/*
 * Holds a type string and an sdp string as one value that kotlinx serialization can encode and
 * decode.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionDescriptionDto(
    val type: String,
    val sdp: String
)
