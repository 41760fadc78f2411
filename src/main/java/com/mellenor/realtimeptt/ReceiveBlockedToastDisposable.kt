/*
 * Compose effect cleanup that cancels the receive-blocked toast held in the given state when the
 * effect is disposed.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ReceiveBlockedToastDisposable(
    private val receiveBlockedToast: MutableState<ReceiveBlockedToastInfo?>
) : DisposableEffectResult {
    override fun dispose() {
        cancelReceiveBlockedToast(receiveBlockedToast)
    }
}
