package com.mellenor.realtimeptt

/**
 * Argument order matches the view model call, talkgroup first and then enabled.
 */
internal class UpdateTalkgroupReceiveEnabled(
    private val receiver: PTTAppViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(talkgroup: String, enabled: Boolean) {
        receiver.updateTalkgroupReceiveEnabled(talkgroup, enabled)
    }
}
