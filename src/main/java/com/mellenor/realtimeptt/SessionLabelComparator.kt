package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class SessionLabelComparator(
    private val thisThenBy: Comparator<PttSessionPresenceDto>,
    private val runtime: PTTControlRuntime,
) : Comparator<PttSessionPresenceDto> {
    override fun compare(o1: PttSessionPresenceDto, o2: PttSessionPresenceDto): Int {
        val baseComparison = thisThenBy.compare(o1, o2)
        // Labels are only built when the base comparator cannot decide.
        if (baseComparison != 0) return baseComparison
        // Locale.ROOT lowercasing makes ties ignore case and keeps the order the same under any
        // device locale.
        val label1 = runtime
            .pttPersonLabel(o1.displayName, o1.loginCode, o1.handle)
            .lowercase(Locale.ROOT)
        val label2 = runtime
            .pttPersonLabel(o2.displayName, o2.loginCode, o2.handle)
            .lowercase(Locale.ROOT)
        return compareValues(label1, label2)
    }
}
