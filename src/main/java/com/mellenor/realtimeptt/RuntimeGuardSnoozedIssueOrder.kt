package com.mellenor.realtimeptt

// Orders snoozed runtime guard issues by the name of their kind.
internal val runtimeGuardSnoozedIssueOrder: Comparator<Map.Entry<RuntimeGuardIssueKind, *>> =
    compareBy { it.key.name }
