/*
 * Gives the media runtime the session store's current audio calibration settings.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings

internal fun SessionStore.mediaRuntimeCalibrationSettings(): PTTAudioCalibrationSettings = currentAudioCalibrationSettings()
