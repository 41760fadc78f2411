/*
 * Value type describing one map tile layer by its id, base and label.
 */
package com.mellenor.realtimeptt.feature.messaging

data class TiandituTileLayerSummary(
    val id: String,
    val base: String,
    val label: String,
)
