/*
 * Hands a superseded local talk release unchanged to handleSupersededLocalTalkReleaseResponse,
 * passing the channel, session, attempt trace and response by name.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal fun PTTControlRuntime.finishSupersededLocalTalkRelease(
    channelId: String,
    session: AuthSessionState,
    attempt: PttAttemptTrace?,
    response: PttCommandResponseDto,
) {
    handleSupersededLocalTalkReleaseResponse(
        channelId = channelId,
        session = session,
        attempt = attempt,
        response = response,
    )
}
