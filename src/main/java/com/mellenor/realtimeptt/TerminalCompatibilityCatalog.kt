/*
 * Holds a terminal compatibility catalog and picks the product profile for a build profile name
 * and runtime environment. Resolution tries configured profiles by build alias, then by
 * environment match, then falls back to the default profile. It then layers the keys of every
 * applicable direct-PTT rule onto that result. The companion builds a built-in catalog at the
 * current schema version, and the helpers at the end trim and lowercase identifiers so that
 * aliases compare without regard to case or padding.
 */
package com.mellenor.realtimeptt

import android.view.KeyEvent

data class TerminalCompatibilityCatalog(
    val schemaVersion: Int,
    val displayPolicy: TerminalDisplayPolicy,
    val defaultProfile: TerminalProductProfile,
    val profiles: List<ConfiguredTerminalProfile>,
    val directPttRules: List<TerminalDirectPttRule>,
) {
    /**
     * Has no side effects, so repeated calls with the same inputs rebuild the same profile.
     */
    fun resolve(
        buildProfile: String,
        environment: TerminalRuntimeEnvironment,
    ): TerminalProductProfile {
        // An alias hit anywhere in the list wins over any environment match, and the first hit in
        // list order wins. For example, "pnc460" returns the pnc460 profile even on a device whose
        // environment would match the legacy entry.
        val base = (
            profiles.firstOrNull { it.hasBuildAlias(buildProfile) }
                ?: profiles.firstOrNull { it.matches(environment) }
            )?.profile
            ?: defaultProfile
        // Every matching rule adds its PTT key and scan codes on top of the resolved profile.
        return directPttRules.fold(base) { profile, rule ->
            if (!rule.matches(profile, environment, displayPolicy)) return@fold profile
            // Rules run in list order, and each rule sees the profile as already extended by
            // earlier rules. The copy changes only the two PTT collections and leaves every other
            // field of the profile as it was.
            profile.copy(
                keys = profile.keys.copy(
                    pttKeyCodes = profile.keys.pttKeyCodes + rule.keyCodes,
                    pttScanCodes = profile.keys.pttScanCodes + rule.scanCodes,
                ),
            )
        }
    }

    companion object {
        /**
         * The built-in catalog from safeFallback is stamped with this version.
         */
        const val CURRENT_SCHEMA_VERSION = 1

        /**
         * Builds the in-code catalog that the registry holds before initialize replaces it.
         */
        fun safeFallback(): TerminalCompatibilityCatalog {
            // Five profiles are keyed by build aliases. The legacy entry has no aliases and is
            // reached only through its environment match with maxSdkInt 29. The single rule adds
            // KEYCODE_MOVE_HOME to the two standard profiles on compact hardware displays from SDK
            // 21 upward.
            return TerminalCompatibilityCatalog(
                schemaVersion = CURRENT_SCHEMA_VERSION,
                displayPolicy = TerminalDisplayPolicy(
                    compactMaxShortestSideDp = 320,
                    compactMaxLongestSideDp = 420,
                    hardwareKeyMaxShortestSideDp = 320,
                    hardwareKeyMaxLongestSideDp = 640,
                ),
                defaultProfile = TerminalProductProfiles.standardAndroid,
                profiles = listOf(
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.pnc460,
                        buildAliases = normalizedSet("pnc460"),
                    ),
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.pnc560,
                        buildAliases = normalizedSet("pnc560"),
                    ),
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.anetcallJD950,
                        buildAliases = normalizedSet("jd950", "anetcalljd950"),
                    ),
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.anetcallA7,
                        buildAliases = normalizedSet("a7", "anetcalla7"),
                    ),
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.anetcallOWW235,
                        buildAliases = normalizedSet("oww235", "anetcalloww235", "roundwatch", "round_watch"),
                    ),
                    ConfiguredTerminalProfile(
                        profile = TerminalProductProfiles.standardAndroidLegacy,
                        maxSdkInt = 29,
                    ),
                ),
                directPttRules = listOf(
                    TerminalDirectPttRule(
                        id = "compact_move_home_ptt",
                        profileIds = normalizedSet("standard_android", "standard_android_legacy"),
                        keyCodes = setOf(KeyEvent.KEYCODE_MOVE_HOME),
                        requiresCompactHardwareDisplay = true,
                        minSdkInt = 21,
                    ),
                ),
            )
        }
    }
}

/**
 * For example, "  PNC460 " becomes "pnc460".
 */
internal fun normalizeIdentifier(value: String): String = value.trim().lowercase()

/**
 * Values that normalize to the same identifier collapse, so "A7" and "a7" give a one-element set.
 */
internal fun normalizedSet(vararg values: String): Set<String> =
    values.map(::normalizeIdentifier).toSet()
