/*
 * Ends the auth session, tagging it with a local-talk expiry reason.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.expireLocalTalkAuth(error: Throwable) {
    expireAuthSession("local_talk_auth_expired", error)
}
