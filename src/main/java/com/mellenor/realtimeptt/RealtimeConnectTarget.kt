/*
 * A connect destination of kind CORE or EDGE; its optional fields default to empty strings or 0L.
 */
package com.mellenor.realtimeptt

internal data class RealtimeConnectTarget(
    val kind: RealtimeConnectKind,
    val url: String,
    val nodeId: String = "",
    val region: String = "",
    val assignmentId: String = "",
    val generation: Long = 0L,
)
