package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.MessageSummary

import kotlin.comparisons.compareValues

class IdTieBreakComparator<T>(private val thenBy: Comparator<MessageSummary>) : Comparator<MessageSummary> {
    override fun compare(a: MessageSummary, b: MessageSummary): Int {
        val res = thenBy.compare(a, b)
        // Id decides only when thenBy reports a tie.
        return if (res == 0) compareValues(a.id, b.id) else res
    }
}
