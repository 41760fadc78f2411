/*
 * Wraps a single composable lambda so lists can hold it.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable

internal class SettingsListEntry(
    val content: @Composable () -> Unit,
)
