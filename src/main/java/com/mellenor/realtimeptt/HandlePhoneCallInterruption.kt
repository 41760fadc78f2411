/*
 * Dispatches a phone call interruption to the started or ended handler by its active flag.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.handlePhoneCallInterruption(event: AndroidPhoneCallInterruptionEvent) {
    if (event.active) {
        handlePhoneCallStarted(event)
    } else {
        handlePhoneCallEnded(event)
    }
}
