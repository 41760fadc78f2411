/*
 * Tells core targets from edge targets in RealtimeConnectTarget.
 */
package com.mellenor.realtimeptt

internal enum class RealtimeConnectKind {
    CORE,
    EDGE,
}
