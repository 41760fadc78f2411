/*
 * Returns the terminal to a talkgroup after a direct call, in the background. The runtime first
 * tries to leave the direct channel. It then re-selects the return channel if it did not land
 * there joined, and updates the standby receive group. A failure goes first to
 * handleAppVersionUnsupported and is otherwise only logged.
 */
package com.mellenor.realtimeptt

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun PTTAppViewModel.restoreCurrentTalkgroupAfterDirectContext(
    directChannelId: String,
    returnChannelId: String,
    source: String
) {
    viewModelScope.launch {
        runCatching {
            // With a blank direct id no restore is tried, so restored stays false.
            val restored = if (directChannelId.isNotBlank()) {
                pttRuntime.restoreCurrentGroupAfterDirectPtt(directChannelId)
            } else {
                false
            }
            // With a blank return id the work stops after the restore attempt, with no reselection
            // and no standby update.
            if (returnChannelId.isBlank()) return@runCatching
            val terminalState = pttRuntime.terminalState.value
            // The channel is re-selected unless all three checks hold. For example, restored true
            // with the right channel but joined false still calls selectChannel.
            if (!(restored && terminalState.selectedChannelId == returnChannelId && terminalState.joined)) {
                Log.i(
                    "PTTAppViewModel",
                    "restore current talkgroup after direct context source=$source direct=$directChannelId return=$returnChannelId restored=$restored selected=${terminalState.selectedChannelId} joined=${terminalState.joined}"
                )
                pttRuntime.selectChannel(returnChannelId)
            }
            // This runs whether or not a reselection happened, using the roster as it is now.
            maybeSetStandbyReceiveGroup(mutableUiState.value.roster.items, returnChannelId)
        }.onFailure { error ->
            if (handleAppVersionUnsupported(error, source)) return@onFailure
            Log.w(
                "PTTAppViewModel",
                "Failed to restore current talkgroup after direct context source=$source direct=$directChannelId return=$returnChannelId: ${error.message}"
            )
        }
    }
}
