/*
 * Serializable request body wrapping a single SessionDescriptionDto under the key offer.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateVoiceCallMediaSessionRequestDto(
    val offer: SessionDescriptionDto,
)
