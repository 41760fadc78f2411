/*
 * Holds one device diagnostic event for JSON through kotlinx.serialization, with @SerialName
 * mapping most properties to snake_case keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, missing severity, upload_source and payload keys fall back to the defaults below,
 * while the other five fields are required.
 */
@Serializable
data class DeviceDiagnosticEventDto(
    @SerialName("event_type")
    val eventType: String,
    val severity: String = "info",
    @SerialName("occurred_at")
    val occurredAt: String,
    @SerialName("device_label")
    val deviceLabel: String,
    @SerialName("app_version_name")
    val appVersionName: String,
    @SerialName("app_version_code")
    val appVersionCode: Int,
    @SerialName("upload_source")
    val uploadSource: String = "client_enabled",
    val payload: JsonObject? = null
)
