/*
 * Reads the raw JSON resource and hands it to the catalog parser along with a safe fallback
 * catalog, and the parser decides whether to use it. If reading the resource throws, the fallback
 * is returned directly with source "fallback".
 */
package com.mellenor.realtimeptt

import android.content.Context

internal object AndroidTerminalCompatibilityConfigLoader {
    fun load(context: Context): TerminalCompatibilityLoadResult {
        val fallback = TerminalCompatibilityCatalog.safeFallback()
        return runCatching {
            context.resources.openRawResource(R.raw.terminal_compatibility_profiles)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.fold(
            onSuccess = { rawJson ->
                TerminalCompatibilityCatalogParser.parseOrFallback(
                    raw = rawJson,
                    fallback = fallback,
                )
            },
            onFailure = { error ->
                TerminalCompatibilityLoadResult(
                    catalog = fallback,
                    source = "fallback",
                    errorMessage = error.message ?: error::class.java.simpleName,
                )
            },
        )
    }
}
