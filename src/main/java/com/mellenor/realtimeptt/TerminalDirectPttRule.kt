/*
 * Decides whether a direct push-to-talk rule applies to a terminal. It checks profile, SDK level
 * and screen size in turn, and returns false at the first check that fails.
 */
package com.mellenor.realtimeptt

data class TerminalDirectPttRule(
    val id: String,
    val profileIds: Set<String>,
    val keyCodes: Set<Int> = emptySet(),
    val scanCodes: Set<Int> = emptySet(),
    val requiresCompactHardwareDisplay: Boolean = false,
    val minSdkInt: Int? = null,
    val maxSdkInt: Int? = null
) {
    fun matches(
        profile: TerminalProductProfile,
        environment: TerminalRuntimeEnvironment,
        displayPolicy: TerminalDisplayPolicy
    ): Boolean {
        // An empty profileIds set accepts any profile; otherwise the id returned by
        // normalizeIdentifier must be in the set.
        if (profileIds.isNotEmpty() && normalizeIdentifier(profile.id) !in profileIds) {
            return false
        }

        // Both SDK bounds are inclusive and null means no bound: with min 26 and max 30, SDK 26
        // and 30 pass and 31 fails.
        minSdkInt?.let { minimum ->
            if (environment.sdkInt < minimum) return false
        }

        maxSdkInt?.let { maximum ->
            if (environment.sdkInt > maximum) return false
        }

        if (requiresCompactHardwareDisplay &&
            !displayPolicy.isCompactHardwareTerminal(
                screenWidthDp = environment.screenWidthDp,
                screenHeightDp = environment.screenHeightDp
            )
        ) {
            return false
        }

        return true
    }
}
