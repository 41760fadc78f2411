package com.mellenor.realtimeptt

/**
 * File-private, so only code in this file can use these states.
 */
private enum class PendingLocationAction {
    NONE,
    SHOW_OWN,
    SEND_MESSAGE,
}
