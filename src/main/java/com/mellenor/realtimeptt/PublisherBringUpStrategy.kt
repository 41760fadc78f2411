package com.mellenor.realtimeptt

internal enum class PublisherBringUpStrategy {
    REMOTE_STANDBY,
    LOCAL_OFFER_PREARM,
    COLD_ON_GRANT,
}
