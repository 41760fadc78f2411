/*
 * Expires the auth session under the release_auth_expired reason, passing the error along.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.expireReleaseAuth(error: Throwable) {
    expireAuthSession("release_auth_expired", error)
}
