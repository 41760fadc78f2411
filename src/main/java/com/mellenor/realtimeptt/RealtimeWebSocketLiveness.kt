package com.mellenor.realtimeptt

// Interval between websocket pings.
const val REALTIME_WEBSOCKET_PING_INTERVAL_SECONDS = 15L
