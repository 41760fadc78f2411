/*
 * Bundles the conversation list screen's items, loading flag and error text.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.ConversationSummary

data class ConversationListUiState(
    val items: List<ConversationSummary> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String = "",
)
