/*
 * Value type holding the settings for location reporting and map tiles in the messaging feature.
 */
package com.mellenor.realtimeptt.feature.messaging

/**
 * With no arguments it is disabled, selects the vector layer, and has no layers or subdomains;
 * 86,400 seconds is one day.
 */
data class TiandituLocationConfigSummary(
    val enabled: Boolean = false,
    val clientType: String = "",
    val app: String = "",
    val tk: String = "",
    val tileSubdomains: List<String> = emptyList(),
    val defaultLayer: String = "vector",
    val reportMinIntervalSeconds: Int = 30,
    val reportMaxAgeSeconds: Int = 86_400,
    val tileLayers: List<TiandituTileLayerSummary> = emptyList(),
)
