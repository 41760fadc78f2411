/*
 * Describes a login request body as a kotlinx-serializable class whose snake_case JSON keys are
 * set through SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only password and deviceName must be supplied; other fields default to empty strings or null,
 * which default Json settings leave out when encoding.
 */
@Serializable
data class LoginRequestDto(
    val email: String = "",

    @SerialName("login_code")
    val loginCode: String = "",

    val identifier: String = "",

    val password: String,

    @SerialName("device_name")
    val deviceName: String,

    @SerialName("client_platform")
    val clientPlatform: String = "",

    @SerialName("client_version")
    val clientVersion: String = "",

    @SerialName("client_capabilities")
    val clientCapabilities: List<String>? = null
)
