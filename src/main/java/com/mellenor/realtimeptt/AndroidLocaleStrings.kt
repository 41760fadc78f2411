/*
 * Looks up a string resource in the language picked by a settings mode, instead of always using
 * the device locale.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import java.util.Locale

fun Context.localizedString(
    localeMode: LocaleMode,
    @StringRes resourceId: Int,
    vararg formatArgs: Any
): String {
    val locale = when (localeMode) {
        LocaleMode.SIMPLIFIED_CHINESE -> Locale.SIMPLIFIED_CHINESE
        LocaleMode.ENGLISH -> Locale.ENGLISH
        // Null means the receiver context is used unchanged.
        LocaleMode.FOLLOW_SYSTEM -> null
    }
    val localizedContext = if (locale == null) {
        this
    } else {
        // The configuration is copied, so the receiver's own resources keep their locale.
        val localizedConfiguration = Configuration(resources.configuration).apply {
            setLocale(locale)
        }
        createConfigurationContext(localizedConfiguration)
    }
    // With no arguments the raw resource string is returned unformatted.
    return if (formatArgs.isEmpty()) {
        localizedContext.getString(resourceId)
    } else {
        localizedContext.getString(resourceId, *formatArgs)
    }
}
