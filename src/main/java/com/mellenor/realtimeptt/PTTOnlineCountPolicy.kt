package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

/** Uses a non-negative authoritative count if given, otherwise counts distinct joined user ids. */
internal fun pttOnlineUserCount(authoritativeCount: Int?, sessions: List<PttSessionPresenceDto>): Int {
    // A negative count is treated as absent. Joined sessions with user ids "a", " a" and "" count
    // as 1.
    authoritativeCount?.takeIf { it >= 0 }?.let { return it }
    return sessions.asSequence()
        .filter { it.state == "joined" }
        .map { it.userId.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .count()
}
