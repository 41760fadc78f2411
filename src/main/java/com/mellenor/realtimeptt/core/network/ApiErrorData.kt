/*
 * Serializable error detail whose update manifest defaults to null when the field is absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorData(
    val update: AndroidUpdateManifestDto? = null,
)
