package com.mellenor.realtimeptt

/**
 * Matching rules for a hardware profile.
 * The manufacturer must match if any are given. Among the non-empty
 * model/product/device sets, at least one must contain its value.
 * Empty sets keep that field unrestricted.
 */
data class TerminalMatchRules(
    val manufacturers: Set<String> = emptySet(),
    val models: Set<String> = emptySet(),
    val products: Set<String> = emptySet(),
    val devices: Set<String> = emptySet()
) {
    fun matches(
        manufacturer: String,
        model: String,
        product: String = "",
        device: String = ""
    ): Boolean {
        // Only the inputs are normalised, so rule sets must hold trimmed lowercase values or they
        // never match.
        val normalizedManufacturer = manufacturer.trim().lowercase()
        val normalizedModel = model.trim().lowercase()
        val normalizedProduct = product.trim().lowercase()
        val normalizedDevice = device.trim().lowercase()

        val manufacturerOk = manufacturers.isEmpty() || manufacturers.contains(normalizedManufacturer)
        val identityRules = listOf(models to normalizedModel, products to normalizedProduct, devices to normalizedDevice)
            .filter { it.first.isNotEmpty() }
        // One matching field is enough: models {"a"} with products {"b"} accept model "a" with any
        // product.
        val identityOk = identityRules.isEmpty() || identityRules.any { (values, value) -> values.contains(value) }
        return manufacturerOk && identityOk
    }
}
