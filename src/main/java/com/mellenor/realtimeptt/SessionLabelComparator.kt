/*
 * Orders presence entries by a base comparator and breaks its ties with a case-insensitive person
 * label that the runtime builds from display name, login code and handle.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class SessionLabelComparator(
    private val base: Comparator<PttSessionPresenceDto>,
    private val runtime: PTTControlRuntime,
) : Comparator<PttSessionPresenceDto> {
    override fun compare(a: PttSessionPresenceDto, b: PttSessionPresenceDto): Int {
        val baseComparison = base.compare(a, b)
        if (baseComparison != 0) return baseComparison
        // Lowercasing with Locale.ROOT keeps the order the same on every device locale, and labels
        // that differ only in case compare equal.
        val labelA = runtime
            .pttPersonLabel(a.displayName, a.loginCode, a.handle)
            .lowercase(Locale.ROOT)
        val labelB = runtime
            .pttPersonLabel(b.displayName, b.loginCode, b.handle)
            .lowercase(Locale.ROOT)
        return compareValues(labelA, labelB)
    }
}
