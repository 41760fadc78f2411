/*
 * Process-wide holder of the compatibility catalog and runtime environment. Before initialize
 * runs, resolve returns null, but isCompactDisplay already answers from the fallback catalog's
 * display policy. initialize loads the catalog, captures the environment and swaps both in as one
 * immutable State, then logs the outcome.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.util.Log

object TerminalCompatibilityRegistry {
    /**
     * The flag, catalog and environment are replaced together in one volatile write, so a reader
     * never sees them mixed from two initializations.
     */
    @Volatile
    private var state = State(
        initialized = false,
        catalog = TerminalCompatibilityCatalog.safeFallback(),
        environment = TerminalRuntimeEnvironment(),
    )

    fun initialize(context: Context) {
        val result = AndroidTerminalCompatibilityConfigLoader.load(context.applicationContext)
        val environment = TerminalRuntimeEnvironment.from(context.applicationContext)
        state = State(
            initialized = true,
            catalog = result.catalog,
            environment = environment,
        )
        // The "standard" profile is resolved only for the log line and is not stored.
        val resolved = result.catalog.resolve("standard", environment)
        if (result.errorMessage.isBlank()) {
            Log.i(
                "TerminalCompatibility",
                "Loaded ${result.source} schema=${result.catalog.schemaVersion} " +
                    "profile=${resolved.id} displayDp=${environment.screenWidthDp}x${environment.screenHeightDp}",
            )
        } else {
            Log.e(
                "TerminalCompatibility",
                "Using safe fallback profile=${resolved.id} reason=${result.errorMessage}",
            )
        }
    }

    fun resolve(buildProfile: String): TerminalProductProfile? {
        // State is read once, so the flag check and the resolve use the same snapshot even if
        // initialize runs meanwhile.
        val current = state
        if (!current.initialized) return null
        return current.catalog.resolve(buildProfile, current.environment)
    }

    /**
     * Takes the dimensions from the caller and does not use the stored environment.
     */
    fun isCompactDisplay(screenWidthDp: Int, screenHeightDp: Int): Boolean =
        state.catalog.displayPolicy.isCompact(screenWidthDp, screenHeightDp)

    private data class State(
        val initialized: Boolean,
        val catalog: TerminalCompatibilityCatalog,
        val environment: TerminalRuntimeEnvironment,
    )
}
