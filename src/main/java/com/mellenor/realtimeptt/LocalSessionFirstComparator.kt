package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders the local session ahead of all others.
internal class LocalSessionFirstComparator(
    private val localSessionId: String,
) : Comparator<PttSessionPresenceDto> {
    override fun compare(o1: PttSessionPresenceDto, o2: PttSessionPresenceDto): Int {
        // Arguments are swapped so true, meaning the local session, sorts first; two non-local
        // entries tie.
        return compareValues(o2.sessionId == localSessionId, o1.sessionId == localSessionId)
    }
}
