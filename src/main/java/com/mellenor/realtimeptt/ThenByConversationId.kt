package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.ConversationSummary

// Breaks ties of the given conversation ordering by conversation id.
internal fun Comparator<ConversationSummary>.thenByConversationId(): Comparator<ConversationSummary> =
    thenBy { it.id }
