package com.mellenor.realtimeptt

/**
 * Expires the auth session, tagging the expiry with the missing-heartbeat-token reason.
 */
internal suspend fun PTTControlRuntime.expireMissingHeartbeatToken() {
    expireAuthSession(reason = "heartbeat_missing_token")
}
