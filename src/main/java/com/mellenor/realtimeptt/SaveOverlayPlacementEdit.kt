/*
 * Saves an overlay position for one overlay mode; each axis has its own key derived from that
 * mode.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode

internal suspend fun saveOverlayPlacementEdit(
    preferences: MutablePreferences,
    placement: OverlayPlacement,
    mode: PTTOverlayMode
) {
    // A null coordinate removes the key, leaving that axis unset rather than storing a value.
    if (placement.x == null) {
        preferences.remove(SessionStore.Keys.overlayX(mode))
    } else {
        preferences[SessionStore.Keys.overlayX(mode)] = placement.x
    }

    if (placement.y == null) {
        preferences.remove(SessionStore.Keys.overlayY(mode))
    } else {
        preferences[SessionStore.Keys.overlayY(mode)] = placement.y
    }
}
