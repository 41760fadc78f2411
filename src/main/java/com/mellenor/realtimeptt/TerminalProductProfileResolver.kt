/*
 * Picks the terminal profile for the running device by trying a fixed sequence: an override
 * keyword, H58 identifier matching, a compatibility registry, override aliases, ordered identifier
 * matching across the other profiles, and finally a generic profile chosen by SDK level. Each step
 * returns as soon as it yields a profile, so earlier steps shadow later ones.
 */
package com.mellenor.realtimeptt

import android.os.Build

object TerminalProductProfileResolver {
    fun resolve(): TerminalProductProfile {
        val override = "standard".trim().lowercase()

        // An explicit build override comes first.
        if (override in setOf("h58", "anetcallh58")) {
            return TerminalProductProfiles.anetcallH58
        }

        // ANetCallH58 detected by the device's identifiers.
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        val product = Build.PRODUCT.orEmpty()
        val device = Build.DEVICE.orEmpty()
        if (TerminalProductProfiles.anetcallH58.matchRules.matches(manufacturer, model, product, device)) {
            return TerminalProductProfiles.anetcallH58
        }

        // The registry runs after both H58 checks, so it cannot displace H58, but any non-null
        // result it gives beats the alias table below.
        val fromRegistry = TerminalCompatibilityRegistry.resolve(override)
        if (fromRegistry != null) return fromRegistry

        return when (override) {
            "oww235", "anetcalloww235", "round_watch", "roundwatch" -> TerminalProductProfiles.anetcallOWW235
            "pnc460" -> TerminalProductProfiles.pnc460
            "pnc560" -> TerminalProductProfiles.pnc560
            "anetcalljd950", "jd950" -> TerminalProductProfiles.anetcallJD950
            "anetcalla7", "a7" -> TerminalProductProfiles.anetcallA7
            else -> {
                // Auto-detect by the device's identifiers. Order matters:
                // the first candidate whose matchRules match is used.
                val candidates = listOf(
                    TerminalProductProfiles.pnc460,
                    TerminalProductProfiles.pnc560,
                    TerminalProductProfiles.anetcallJD950,
                    TerminalProductProfiles.anetcallA7,
                    TerminalProductProfiles.anetcallOWW235,
                )
                candidates.firstOrNull { it.matchRules.matches(manufacturer, model, product, device) }
                    ?: if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) TerminalProductProfiles.standardAndroidLegacy else TerminalProductProfiles.standardAndroid
            }
        }
    }
}
