package com.mellenor.realtimeptt

private enum class RealtimeConnectKind {
    CORE,
    EDGE,
}
