/*
 * Serializable set of endpoints: API base URL, websocket URL and pushappHost.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AndroidRuntimeEnvironment(
    val apiBaseUrl: String,
    val websocketUrl: String,
    val pushappHost: String,
)
