package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.ScreenWakeSettings

internal fun MutablePreferences.applyScreenWakeSettings(settings: ScreenWakeSettings) {
    this[SessionStore.Keys.SCREEN_OFF_PTT_WITHOUT_WAKE] =
        settings.screenOffPttWithoutWake
}
