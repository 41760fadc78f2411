/*
 * Names the three strategies for bringing up a publisher.
 */
package com.mellenor.realtimeptt

enum class PublisherBringUpStrategy {
    REMOTE_STANDBY,
    LOCAL_OFFER_PREARM,
    COLD_ON_GRANT,
}
