/*
 * Orders message summaries by createdAt in ascending natural order using compareValues.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.MessageSummary

import kotlin.comparisons.compareValues

class MessageCreatedAtComparator : Comparator<MessageSummary> {
    override fun compare(a: MessageSummary, b: MessageSummary): Int = compareValues(a.createdAt, b.createdAt)
}
