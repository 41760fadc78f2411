@file:JvmName("TerminalCompatibilityCatalogKt")

package com.mellenor.realtimeptt

/**
 * Identifiers are compared after trimming and locale-independent lowercasing, so " PNC460 " and
 * "pnc460" are equal.
 */
internal fun normalizeIdentifier(value: String): String = value.trim().lowercase()

internal fun normalizedSet(vararg values: String): Set<String> =
    values.map(::normalizeIdentifier).toSet()
