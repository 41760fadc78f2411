/*
 * Clears the runtime's heartbeat job, channel id and session id.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal suspend fun PTTControlRuntime.clearHeartbeatJob(launchedJob: Job, generation: Long) {
    // Both checks stop an older job from wiping a newer heartbeat.
    if (heartbeatGeneration == generation && heartbeatJob === launchedJob) {
        heartbeatJob = null
        heartbeatChannelId = ""
        heartbeatSessionId = ""
    }
}
