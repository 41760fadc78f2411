/*
 * Result of a runtime guard check: visibility, trigger, check time and issues found.
 */
package com.mellenor.realtimeptt

data class RuntimeGuardState(
    val visible: Boolean = false,
    val trigger: String = "",
    val checkedAtElapsedMs: Long = 0L,
    val issues: List<RuntimeGuardIssueKind> = emptyList(),
)
