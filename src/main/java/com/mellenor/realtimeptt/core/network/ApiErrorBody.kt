/*
 * Serializable error with a code and message, both strings and both required when decoded.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
)
