/*
 * Holds the selected talkgroup's channel id and name, both empty by default.
 */
package com.mellenor.realtimeptt

data class SelectedTalkgroupSnapshot(
    val channelId: String = "",
    val channelName: String = "",
)
