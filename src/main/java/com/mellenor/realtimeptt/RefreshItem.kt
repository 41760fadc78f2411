/*
 * Lazy list item with a refresh button that uses the header's refresh label and calls onRefresh
 * when tapped.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.RefreshItem(
    onRefresh: () -> Unit
) {
    RoundWatchSettingsButton(
        text = stringResource(R.string.contacts_refresh),
        onClick = onRefresh
    )
}
