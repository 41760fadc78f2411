/*
 * Holds a serializable settings object; every property has a default, so decoding JSON that omits
 * a key yields that default instead of failing.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys to these properties; both report bounds are in seconds, so
 * the age default of 86,400 equals 24 hours.
 */
@Serializable
data class TiandituLocationConfigDto(
    val enabled: Boolean = false,
    @SerialName("client_type") val clientType: String = "",
    val app: String = "",
    val tk: String = "",
    @SerialName("tile_subdomains") val tileSubdomains: List<String> = emptyList(),
    @SerialName("default_layer") val defaultLayer: String = "vector",
    @SerialName("report_min_interval_seconds") val reportMinIntervalSeconds: Int = 30,
    @SerialName("report_max_age_seconds") val reportMaxAgeSeconds: Int = 86_400,
    @SerialName("tile_layers") val tileLayers: List<TiandituTileLayerDto> = emptyList(),
)
