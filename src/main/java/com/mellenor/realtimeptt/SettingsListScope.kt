/*
 * Collects composable lambdas, in call order, as list entries.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable

internal class SettingsListScope {
    private val mutableEntries = mutableListOf<SettingsListEntry>()

    /**
     * Returns the backing list itself, so callers can change it.
     */
    val entries: MutableList<SettingsListEntry>
        get() = mutableEntries

    fun item(content: @Composable () -> Unit) {
        mutableEntries += SettingsListEntry(content)
    }
}
