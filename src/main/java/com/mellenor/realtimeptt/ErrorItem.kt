/*
 * Shows the roster's error message, through a formatted string resource, as one lazy list item in
 * light red body text.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState

@Composable
internal fun LazyItemScope.ErrorItem(
    contacts: ContactRosterState
) {
    Text(
        text = stringResource(R.string.contacts_error_format, contacts.errorMessage),
        color = Color(0xFFFFB4A9),
        style = MaterialTheme.typography.bodyMedium
    )
}
