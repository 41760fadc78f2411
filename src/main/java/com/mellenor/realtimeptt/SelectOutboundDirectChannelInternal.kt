/*
 * Selects a direct channel for outbound talk, or defers that selection while an inbound direct
 * talk is active on the same channel. A return channel that is blank or equal to the target is
 * dropped.
 */
package com.mellenor.realtimeptt

import android.util.Log

internal suspend fun PTTControlRuntime.selectOutboundDirectChannelInternal(
    channelId: String,
    returnChannelId: String,
) {
    if (channelId.isBlank()) return

    val normalizedReturnChannelId = returnChannelId
        .takeIf { it.isNotBlank() && it != channelId }
        .orEmpty()

    // While a direct inbound talk is active on this channel, hold the
    // outbound direct selection until the inbound ends.
    if (activeInboundPttChannelId == channelId &&
        activeInboundPttChannelMode == "direct"
    ) {
        pendingOutboundDirectAfterInboundChannelId = channelId
        // The fallback order is the caller's return channel, then the incoming direct return
        // channel, then the standby group channel, and otherwise empty.
        pendingOutboundDirectAfterInboundReturnChannelId =
            normalizedReturnChannelId.ifBlank { incomingDirectPttReturnChannelId }
                .ifBlank { standbyGroupChannelState?.channel?.id.orEmpty() }
        Log.i(
            "PTTControlRuntime",
            "defer outbound direct selection until inbound direct ends channelId=$channelId " +
                "returnChannelId=$pendingOutboundDirectAfterInboundReturnChannelId",
        )
        return
    }

    selectChannelInternal(
        channelId = channelId,
        preservePendingIncomingDirect = false,
        initialDirectReturnGroupChannelId = normalizedReturnChannelId,
    )
}
