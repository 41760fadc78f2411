/*
 * Callback that passes the talkgroup string straight to the view model's selectTalkgroup.
 */
package com.mellenor.realtimeptt

internal class SelectTalkgroup(
    private val viewModel: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(talkgroup: String) {
        viewModel.selectTalkgroup(talkgroup)
    }
}
