/*
 * Lists the three selectable tabs: push-to-talk, realtime and chat.
 */
package com.mellenor.realtimeptt

enum class AiModeTab {
    PUSH_TO_TALK,
    REALTIME,
    CHAT,
}
