/*
 * Shows the hint text for group voice call selection. Only the size of the list is used: two or
 * more contacts give the count string, and zero or one give the general hint.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

@Composable
internal fun LazyItemScope.ContactsGroupVoiceCallHint(
    selectedVoiceCallContacts: List<ContactSummary>,
) {
    Text(
        text = if (selectedVoiceCallContacts.size >= 2) {
            // For example, three selected contacts pass 3 into the format string.
            stringResource(R.string.contacts_group_voice_call_selected_format, selectedVoiceCallContacts.size)
        } else {
            stringResource(R.string.contacts_group_voice_call_hint)
        },
        color = Color(0xFF9FD6C6),
        style = MaterialTheme.typography.bodySmall,
    )
}
