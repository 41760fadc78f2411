/*
 * Wraps another message comparator and breaks its ties by comparing message ids, so summaries the
 * base treats as equal still get a fixed order.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.MessageSummary

import kotlin.comparisons.compareValues

class MessageIdTieBreakComparator(private val base: Comparator<MessageSummary>) : Comparator<MessageSummary> {
    override fun compare(a: MessageSummary, b: MessageSummary): Int {
        val res = base.compare(a, b)
        // Id decides only when base reports a tie.
        return if (res == 0) compareValues(a.id, b.id) else res
    }
}
