/*
 * Shared intent action and extra-key strings for requesting media probes, talking-state changes
 * and hardware push-to-talk dispatch.
 */
package com.mellenor.realtimeptt

object NativeMediaProbeIntentActions {
    const val ACTION_RUN_MEDIA_PROBE = "com.mellenor.realtimeptt.action.RUN_MEDIA_PROBE"
    const val ACTION_SET_TALKING = "com.mellenor.realtimeptt.action.SET_TALKING"
    const val ACTION_DISPATCH_HARDWARE_PTT = "com.mellenor.realtimeptt.action.DISPATCH_HARDWARE_PTT"
    const val EXTRA_STAGE = "stage"
    const val EXTRA_ACTIVE = "active"
}
