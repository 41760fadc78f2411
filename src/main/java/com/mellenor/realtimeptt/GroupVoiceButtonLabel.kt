/*
 * Shows the group voice call button's text, switching to the start-call string while selection
 * mode is on, always in semibold.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.GroupVoiceButtonLabel(
    groupVoiceSelectionModeState: MutableState<Boolean>
) {
    // Reading the state's value here recomposes the label whenever selection mode toggles.
    Text(
        text = if (groupVoiceSelectionModeState.value) {
            stringResource(id = R.string.contacts_group_voice_call_start)
        } else {
            stringResource(id = R.string.contacts_group_voice_call)
        },
        fontWeight = FontWeight.SemiBold
    )
}
