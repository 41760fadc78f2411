package com.mellenor.realtimeptt

/**
 * Holds the configured profile, its build aliases and its combined match rules, and matches them against the device identity at run time.
 */
data class ConfiguredTerminalProfile(
    val profile: TerminalProductProfile,
    val buildAliases: Set<String> = emptySet(),
    val minSdkInt: Int? = null,
    val maxSdkInt: Int? = null,
) {
    /**
     * Returns whether this configuration can take over the given device capability snapshot.
     */
    fun matches(environment: TerminalRuntimeEnvironment): Boolean {
        // Both SDK bounds are inclusive: min 28 and max 30 accept 28, 29 and 30.
        if (minSdkInt != null && environment.sdkInt < minSdkInt) {
            return false
        }
        if (maxSdkInt != null && environment.sdkInt > maxSdkInt) {
            return false
        }
        val hasIdentityRules = profile.matchRules.manufacturers.isNotEmpty()
            || profile.matchRules.models.isNotEmpty()
            || profile.matchRules.products.isNotEmpty()
            || profile.matchRules.devices.isNotEmpty()

        // Identity rules are checked only when at least one list is non-empty.
        if (hasIdentityRules && !profile.matchRules.matches(
                manufacturer = environment.manufacturer,
                device = environment.device,
                product = environment.product,
                model = environment.model,
            )
        ) {
            return false
        }

        // With no identity rules and no SDK bounds the profile never matches, so an empty
        // configuration cannot claim every device.
        return hasIdentityRules || minSdkInt != null || maxSdkInt != null
    }

    /**
     * The value is normalized before lookup, so aliases must be stored in normalized form.
     */
    fun hasBuildAlias(value: String): Boolean = normalizeIdentifier(value) in buildAliases
}
