/*
 * Serializable generic wrapper that nests any payload of type T under a "data" key.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val data: T,
)
