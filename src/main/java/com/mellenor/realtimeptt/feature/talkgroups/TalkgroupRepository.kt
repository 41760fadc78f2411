package com.mellenor.realtimeptt.feature.talkgroups

import com.mellenor.realtimeptt.core.model.TalkgroupSummary

interface TalkgroupRepository {
    suspend fun listAssignedTalkgroups(): List<TalkgroupSummary>

    suspend fun setCurrentTalkgroup(channelId: String): TalkgroupSummary

    /**
     * Creates the direct channel with the peer, or returns the existing one.
     */
    suspend fun createDirectTalkgroup(peerUserId: String): TalkgroupSummary

    suspend fun updateReceiveEnabled(channelId: String, enabled: Boolean): TalkgroupSummary

    suspend fun refreshTalkgroupState(channelId: String)
}
