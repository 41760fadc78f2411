/*
 * Checks whether PTTGlobalKeyAccessibilityService is among the accessibility services enabled in
 * secure settings, and builds an intent that opens the system accessibility settings from a
 * non-activity context.
 */
package com.mellenor.realtimeptt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils

object PTTGlobalKeyAccessibilityHelper {
    fun isEnabled(context: Context): Boolean {
        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val expectedService = ComponentName(
            context,
            PTTGlobalKeyAccessibilityService::class.java
        ).flattenToString()
        // The setting is a colon-separated list of flattened component names, and matching ignores
        // case.
        val splitter = TextUtils.SimpleStringSplitter(':').apply {
            setString(enabledServices)
        }
        return splitter.any { value ->
            value.equals(expectedService, ignoreCase = true)
        }
    }

    fun createAccessibilitySettingsIntent(): Intent {
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
