/*
 * Waits delayMs, then reloads talkgroups under the reason "retry_" plus reason, but only if the
 * user is still signed in then.
 */
package com.mellenor.realtimeptt

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun PTTAppViewModel.scheduleTalkgroupReloadRetry(
    delayMs: Long,
    reason: String
) {
    viewModelScope.launch {
        delay(delayMs)
        if (mutableUiState.value.auth.authenticated) {
            loadTalkgroups("retry_$reason")
        }
    }
}
