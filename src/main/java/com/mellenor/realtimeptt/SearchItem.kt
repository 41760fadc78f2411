/*
 * Renders the contact search box as a lazy list item. The field is controlled: it shows
 * contacts.query and reports each edit through onSearchChange, so typed text appears only after
 * the caller writes it back into the roster state.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState

@Composable
internal fun LazyItemScope.SearchItem(
    contacts: ContactRosterState,
    roundWatch: Boolean,
    onSearchChange: (String) -> Unit
) {
    // On a round watch, widthIn caps the width at 188 dp before fillMaxWidth, so the field is at
    // most 188 dp wide there and full width elsewhere. Round watches also get 12 sp text on 16 sp
    // lines, while Unspecified keeps bodyMedium's own sizes.
    OutlinedTextField(
        value = contacts.query,
        onValueChange = onSearchChange,
        modifier = Modifier
            .then(if (roundWatch) Modifier.widthIn(max = 188.dp) else Modifier)
            .fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            fontSize = if (roundWatch) 12.sp else TextUnit.Unspecified,
            lineHeight = if (roundWatch) 16.sp else TextUnit.Unspecified
        ),
        label = { Text(stringResource(R.string.contacts_search)) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color(0xFFEAF1F0),
            unfocusedTextColor = Color(0xFFEAF1F0),
            cursorColor = Color(0xFF5BC8A6),
            focusedBorderColor = Color(0xFF5BC8A6),
            unfocusedBorderColor = Color(0xFF3A4B52),
            focusedLabelColor = Color(0xFF9FD6C6),
            unfocusedLabelColor = Color(0xFF9CB0AA)
        )
    )
}
