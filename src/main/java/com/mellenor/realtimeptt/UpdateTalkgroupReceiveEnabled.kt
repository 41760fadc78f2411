/*
 * Two-argument callback that passes the talkgroup string and the enabled flag, in that order, to
 * updateTalkgroupReceiveEnabled.
 */
package com.mellenor.realtimeptt

internal class UpdateTalkgroupReceiveEnabled(
    private val viewModel: PTTAppViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(talkgroup: String, enabled: Boolean) {
        viewModel.updateTalkgroupReceiveEnabled(talkgroup, enabled)
    }
}
