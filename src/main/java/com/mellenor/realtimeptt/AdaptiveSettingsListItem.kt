/*
 * Adapts a settings-list entry into a lazy-list item body. When invoked, it either skips its
 * group, or runs the entry's stored content with the same composer between optional trace events.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("UNCHECKED_CAST")
internal class AdaptiveSettingsListItem(private val entry: SettingsListEntry) : Function3<LazyItemScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    public override operator fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The body runs unless bit 4 of changed is set, bit 0 is clear and the composer allows
        // skipping: changed 16 masks to 16 and may skip, while 17 masks to 17 and always runs.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1515751118, changed, -1, "com.mellenor.realtimeptt.AdaptiveSettingsList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:8210)")
            }
            (entry.content as (Composer, Int) -> Unit).invoke(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
