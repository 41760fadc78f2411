/*
 * Draws the top bar of the contacts screen: a title on the left and, on the right, refresh and
 * back buttons plus an optional group voice call button. The header keeps no state of its own. It
 * reads and writes the caller's selection-mode flag and selected id list, so the contact list sees
 * each change. A group call is handed to onStartGroupVoiceCall with the contact list the caller
 * supplies, and then the header resets both shared values.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState
import com.mellenor.realtimeptt.feature.contacts.ContactSummary

@Composable
internal fun ContactsHeader(
    compactLayout: Boolean,
    voiceCallFeatureEnabled: Boolean,
    groupVoiceSelectionMode: MutableState<Boolean>,
    selectedVoiceCallContacts: List<ContactSummary>,
    onStartGroupVoiceCall: (List<ContactSummary>) -> Unit,
    selectedVoiceCallUserIds: MutableState<List<String>>,
    contacts: ContactRosterState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // statusBarsPadding comes before height, so the fixed 44 or 56 dp applies below the status bar
    // inset instead of including it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(if (compactLayout) 44.dp else 56.dp)
            .padding(horizontal = if (compactLayout) 12.dp else 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.contacts_title),
            color = Color(0xFFEAF1F0),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = if (compactLayout) 18.sp else 22.sp,
                lineHeight = if (compactLayout) 24.sp else 28.sp
            )
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One color set serves all three buttons, but only the group voice button has an
            // enabled condition, so only it can show the disabled color.
            val actionButtonColors = ButtonDefaults.textButtonColors(
                contentColor = Color(0xFF9FD6C6),
                disabledContentColor = Color(0xFF6F817D)
            )

            // The button is left out when the feature is off. When shown, it is disabled unless at
            // least one roster entry can voice call, so an empty roster disables it.
            if (voiceCallFeatureEnabled) TextButton(
                onClick = {
                    // In selection mode with at least two picks the tap starts the call; otherwise it toggles the mode.
                    if (groupVoiceSelectionMode.value && selectedVoiceCallContacts.size >= 2) {
                        // The callback runs before the ids are cleared and the mode is left, so
                        // the next tap starts a fresh selection.
                        onStartGroupVoiceCall(selectedVoiceCallContacts)
                        selectedVoiceCallUserIds.value = emptyList()
                        groupVoiceSelectionMode.value = false
                    } else {
                        // With one pick in selection mode, the tap lands here: it turns the mode
                        // off and drops that pick. Turning the mode on leaves the id list
                        // unchanged.
                        groupVoiceSelectionMode.value = !groupVoiceSelectionMode.value
                        if (!groupVoiceSelectionMode.value) {
                            selectedVoiceCallUserIds.value = emptyList()
                        }
                    }
                },
                enabled = contacts.items.any { it.canVoiceCall },
                colors = actionButtonColors
            ) {
                GroupVoiceButtonLabel(groupVoiceSelectionModeState = groupVoiceSelectionMode)
            }
            TextButton(onClick = onRefresh, colors = actionButtonColors) { Text(stringResource(R.string.contacts_refresh)) }
            TextButton(onClick = onBack, colors = actionButtonColors) { Text(stringResource(R.string.contacts_back)) }
        }
    }
}
