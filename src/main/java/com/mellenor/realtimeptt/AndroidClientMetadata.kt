/*
 * Collects the identifying metadata that this Android client attaches to outgoing HTTP requests:
 * platform, version, capability list, product-profile fields and device build properties.
 * headers() puts these into an ordered map, reduces each value to printable ASCII and drops the
 * blank ones. addAnetcallHeaders then copies such a map onto an OkHttp Request.Builder.
 * deviceLabel() builds a shorter display name from the profile label and the device model.
 */
package com.mellenor.realtimeptt

import android.os.Build
import java.util.Locale
import okhttp3.Request

object AndroidClientMetadata {
    fun clientPlatform(): String = "android"

    fun clientVersion(): String =
        "1.0.220"
            .trim()
            .ifBlank { "10220" }

    fun runtimeCapabilities(): List<String> =
        listOf(
            "edge_bootstrap_v1",
            "network_probe_v1",
            "ptt",
            "text_message",
            "voice_message",
            "voice_call"
        )

    /**
     * linkedMapOf keeps insertion order, so headers are applied in this order. Values are
     * sanitised before blanks are filtered, so an empty Build property, such as PRODUCT, leaves
     * out its header entirely.
     */
    fun headers(terminalProductProfile: TerminalProductProfile): Map<String, String> =
        linkedMapOf(
            "X-Anetcall-Platform" to clientPlatform(),
            "X-Anetcall-Version-Code" to "10220",
            "X-Anetcall-Version-Name" to "1.0.220",
            "X-Anetcall-Capabilities" to runtimeCapabilities().joinToString(","),
            "X-Anetcall-Update-Channel" to terminalProductProfile.updateChannel,
            "X-Anetcall-Device-Profile" to terminalProductProfile.id,
            "X-Anetcall-Manufacturer" to Build.MANUFACTURER.orEmpty(),
            "X-Anetcall-Model" to Build.MODEL.orEmpty(),
            "X-Anetcall-Product" to Build.PRODUCT.orEmpty(),
            "X-Anetcall-Device-Model" to deviceModel(),
            "X-Anetcall-SDK-Int" to Build.VERSION.SDK_INT.toString()
        ).mapValues { entry -> entry.value.sanitizeHeaderValue() }
            .filterValues(String::isNotBlank)

    /**
     * Label and model are compared ignoring case, so label "acme x1" with model "ACME X1" yields
     * just "acme x1". When both are blank the result is "Android device".
     */
    fun deviceLabel(terminalProductProfile: TerminalProductProfile): String =
        listOf(
            terminalProductProfile.label,
            deviceModel()
        )
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" / ")
            .sanitizeDisplayValue()
            .ifBlank { "Android device" }

    /**
     * The model is dropped when it equals the manufacturer ignoring case, e.g. "Acme"/"acme" gives
     * "Acme".
     */
    private fun deviceModel(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.orEmpty().trim() }
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" ")

    // Replaces control and non-ASCII characters so the value is safe to send as an HTTP header.
    private fun String.sanitizeHeaderValue(): String =
        trim()
            .map { char ->
                if (char.code < 32 || char.code >= 127) {
                    '_'
                } else {
                    char
                }
            }
            .joinToString("")
            .take(160)

    /**
     * Collapses any run of whitespace, including newlines, into one space, then caps the value at
     * 120 characters.
     */
    private fun String.sanitizeDisplayValue(): String =
        trim()
            .replace(Regex("\\s+"), " ")
            .take(120)
}

/**
 * header() replaces any existing value with the same name rather than appending. Entries whose
 * name or value is blank after trimming are skipped.
 */
fun Request.Builder.addAnetcallHeaders(headers: Map<String, String>): Request.Builder {
    headers.forEach { (name, value) ->
        val safeName = name.trim()
        val safeValue = value.trim()
        if (safeName.isNotBlank() && safeValue.isNotBlank()) {
            header(safeName, safeValue)
        }
    }
    return this
}
