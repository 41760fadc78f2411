package com.mellenor.realtimeptt

import android.content.Intent

/**
 * Keys are sorted so log lines are stable between calls; an intent with no extras gives "{}".
 */
fun Intent.extraSummary(): String {
    val bundle = extras ?: return "{}"
    return bundle.keySet()
        .sorted()
        .joinToString(prefix = "{", postfix = "}") { key -> "$key=${bundle.get(key)}" }
}

// Only the first name present in the extras is considered, even if its value is not an integer.
internal fun Intent.firstIntExtra(names: Set<String>): Int? {
    val bundle = extras ?: return null
    for (name in names) {
        if (!bundle.containsKey(name)) continue
        // Other numbers are truncated, so 3.9 gives 3; strings are trimmed, so " 24 " gives 24.
        return when (val value = bundle.get(name)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }
    return null
}
