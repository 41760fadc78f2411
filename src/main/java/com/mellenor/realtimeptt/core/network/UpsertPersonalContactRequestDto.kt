/*
 * Serializable payload carrying a contact's alias plus favorite and pinned flags, each defaulted.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpsertPersonalContactRequestDto(
    val alias: String = "",
    val favorite: Boolean = false,
    val pinned: Boolean = false,
)
