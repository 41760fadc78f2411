/*
 * Compares presence entries only by whether their session id equals the local one.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders the local session ahead of all others.
internal class LocalSessionFirstComparator(
    private val localSessionId: String,
) : Comparator<PttSessionPresenceDto> {
    override fun compare(a: PttSessionPresenceDto, b: PttSessionPresenceDto): Int {
        // The arguments are swapped because false sorts before true: if only a is local,
        // compareValues(false, true) is negative and a comes first; two non-local entries tie.
        return compareValues(b.sessionId == localSessionId, a.sessionId == localSessionId)
    }
}
