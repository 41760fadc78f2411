/*
 * Holds the intent action string for presenting an emergency SOS.
 */
package com.mellenor.realtimeptt

internal object EmergencyIntentActions {
    const val ACTION_PRESENT_SOS =
        "com.mellenor.realtimeptt.action.PRESENT_EMERGENCY_SOS"
}
