package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/**
 * A response without the deleted field decodes with deleted set to false.
 */
@Serializable
data class DeletePersonalContactResponseDto(
    val deleted: Boolean = false,
)
