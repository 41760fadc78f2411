/*
 * One page of sync events, with a nextAfter value returned alongside.
 */
package com.mellenor.realtimeptt.feature.messaging

data class RealtimeSyncPageSummary(
    val items: List<RealtimeSyncEventSummary>,
    val nextAfter: Long
)
