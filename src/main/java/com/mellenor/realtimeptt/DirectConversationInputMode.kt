/*
 * Kinds of input offered within a direct conversation.
 */
package com.mellenor.realtimeptt

enum class DirectConversationInputMode {
    TEXT,
    VOICE,
    LOCATION,
    PTT,
}
