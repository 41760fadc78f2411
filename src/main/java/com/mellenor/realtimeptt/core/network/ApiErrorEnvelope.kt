/*
 * Serializable error response pairing a required error body with optional extra data, which
 * defaults to null when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorBody,
    val data: ApiErrorData? = null,
)
