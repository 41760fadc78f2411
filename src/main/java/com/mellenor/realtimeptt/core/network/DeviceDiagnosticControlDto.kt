package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The current diagnostic-control hint for the device.
 *
 * Every field is optional: one missing from the response takes its default value.
 */
@Serializable
data class DeviceDiagnosticControlDto(
    @SerialName("force_upload")
    val forceUpload: Boolean = false,
    val source: String = "none",
    @SerialName("control_id")
    val controlId: String = "",
    @SerialName("diagnostic_control_id")
    val diagnosticControlId: String = "",
    @SerialName("scope_type")
    val scopeType: String = "",
    val reason: String = "",
    @SerialName("trigger_type")
    val triggerType: String = "",
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
