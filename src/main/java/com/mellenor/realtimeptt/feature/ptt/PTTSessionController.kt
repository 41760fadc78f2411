/*
 * Declares suspending, channel-scoped operations for joining and leaving, talking, floor control
 * and listening; each takes only a channel id and returns nothing.
 */
package com.mellenor.realtimeptt.feature.ptt

interface PTTSessionController {
    suspend fun join(channelId: String)
    suspend fun leave(channelId: String)
    suspend fun startTalking(channelId: String)
    suspend fun stopTalking(channelId: String)
    suspend fun requestFloor(channelId: String)
    suspend fun releaseFloor(channelId: String)
    suspend fun startListening(channelId: String)
    suspend fun stopListening(channelId: String)
}
