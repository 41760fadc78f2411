package com.mellenor.realtimeptt

/**
 * 功能：保存配置本体、build alias 集合与组合匹配规则，并提供对运行时设备身份的统一匹配判断。
 */
data class ConfiguredTerminalProfile(
    val profile: TerminalProductProfile,
    val buildAliases: Set<String> = emptySet(),
    val minSdkInt: Int? = null,
    val maxSdkInt: Int? = null,
) {
    /**
     * 功能：返回当前配置是否能接管给定设备能力快照。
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
