/*
 * Immutable value holding one talkgroup's listing details, with receiving on and not selected
 * unless given.
 */
package com.mellenor.realtimeptt.core.model

data class TalkgroupSummary(
    val id: String,
    val name: String,
    val mode: String,
    val scope: String,
    val memberCount: Int,
    val assignedRole: String,
    val receiveEnabled: Boolean = true,
    val currentSelected: Boolean = false,
)
