/*
 * Generic serializable list wrapper; a missing items or count field decodes as an empty list or
 * zero.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiListEnvelope<T>(
    val items: List<T> = emptyList(),
    val count: Int = 0,
)
