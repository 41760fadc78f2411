/*
 * Serves talkgroup data from the realtime API. Each network method first checks that the session
 * store holds a non-blank token. It then calls one endpoint and unwraps the response with
 * requireData or requireNestedList, using defaultJson. Finally it maps the returned channel to a
 * TalkgroupSummary. No state is kept between calls, and refreshTalkgroupState does nothing.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.core.network.CreateDirectPttChannelRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.UpdatePttChannelReceiveRequestDto
import com.mellenor.realtimeptt.core.network.defaultJson
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.core.network.requireNestedList
import com.mellenor.realtimeptt.feature.talkgroups.TalkgroupRepository

internal class TalkgroupRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
) : TalkgroupRepository {
    override suspend fun listAssignedTalkgroups(): List<TalkgroupSummary> {
        // A null or blank token fails fast with IllegalStateException before any request is sent;
        // the same check repeats in each network method below.
        if (sessionStore.currentToken().isNullOrBlank()) {
            throw IllegalStateException("authentication required")
        }
        // Every channel in the nested list is mapped, so an empty list yields an empty result.
        return api.listPttChannels().requireNestedList(defaultJson()).map { channel ->
            channel.toTalkgroupSummary()
        }
    }

    override suspend fun setCurrentTalkgroup(channelId: String): TalkgroupSummary {
        if (sessionStore.currentToken().isNullOrBlank()) {
            throw IllegalStateException("authentication required")
        }
        return api.setCurrentPttChannel(channelId)
            .requireData(defaultJson())
            .channel
            .toTalkgroupSummary()
    }

    override suspend fun createDirectTalkgroup(peerUserId: String): TalkgroupSummary {
        if (sessionStore.currentToken().isNullOrBlank()) {
            throw IllegalStateException("authentication required")
        }
        // Create and receive-update responses wrap the channel in a state object, unlike
        // setCurrentPttChannel, whose data holds the channel directly.
        return api.createDirectPttChannel(CreateDirectPttChannelRequestDto(peerUserId = peerUserId))
            .requireData(defaultJson())
            .state
            .channel
            .toTalkgroupSummary()
    }

    override suspend fun updateReceiveEnabled(channelId: String, enabled: Boolean): TalkgroupSummary {
        if (sessionStore.currentToken().isNullOrBlank()) {
            throw IllegalStateException("authentication required")
        }
        return api.updatePttChannelReceive(
            channelId = channelId,
            request = UpdatePttChannelReceiveRequestDto(receiveEnabled = enabled),
        )
            .requireData(defaultJson())
            .state
            .channel
            .toTalkgroupSummary()
    }

    /**
     * Completes at once, with no request and no token check.
     */
    override suspend fun refreshTalkgroupState(channelId: String) = Unit
}
