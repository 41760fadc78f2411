/*
 * Carries a loaded catalog and a source label, plus an error message that stays blank on success.
 */
package com.mellenor.realtimeptt

data class TerminalCompatibilityLoadResult(
    val catalog: TerminalCompatibilityCatalog,
    val source: String,
    val errorMessage: String = "",
)
