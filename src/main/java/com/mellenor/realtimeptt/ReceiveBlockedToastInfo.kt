package com.mellenor.realtimeptt

import android.widget.Toast

/**
 * The toast shown while a talkgroup's receiving is off, kept so it can be cancelled when the
 * screen leaves composition.
 */
data class ReceiveBlockedToastInfo(
    val channelId: String,
    val toast: Toast,
)
