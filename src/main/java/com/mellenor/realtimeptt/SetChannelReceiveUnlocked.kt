/*
 * Callback that forwards the unlocked flag to setChannelReceiveUnlocked on the held view model,
 * stored as receiver.
 */
package com.mellenor.realtimeptt

internal class SetChannelReceiveUnlocked(
    private val receiver: PTTAppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        receiver.setChannelReceiveUnlocked(unlocked)
    }
}
