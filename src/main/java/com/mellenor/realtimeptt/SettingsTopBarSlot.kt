package com.mellenor.realtimeptt

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** Settings top bar, picked by device form factor: round watch, ultra-compact, or a standard app bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBarSlot(
    roundWatch: Boolean,
    onBack: () -> Unit,
    ultraCompact: Boolean,
) {
    // Branch order matters: a device both round and ultra-compact gets the round-watch bar, not
    // H58SettingsTitleBar.
    when {
        roundWatch -> RoundWatchSettingsTitleBar(onBack = onBack)
        ultraCompact -> H58SettingsTitleBar(onBack = onBack)
        else ->
            TopAppBar(
                title = { },
                actions = { SettingsTopBarActions(onBack) },
            )
    }
}
