/*
 * Passes an inbound push-to-talk event and its channel state unchanged to enterInboundPTT,
 * suspending until that call returns.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttChannelStateDto
import com.mellenor.realtimeptt.core.network.PttEventDto

internal suspend fun PTTControlRuntime.runInboundPttEntry(
    event: PttEventDto,
    state: PttChannelStateDto,
) {
    enterInboundPTT(
        event = event,
        state = state,
    )
}
