/*
 * Tile layer record whose three fields default to empty strings when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TiandituTileLayerDto(
    val id: String = "",
    val base: String = "",
    val label: String = ""
)
