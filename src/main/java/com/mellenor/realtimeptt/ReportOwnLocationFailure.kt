/*
 * Reports a GPS location failure with status "manual" through reportLocationStatus.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTAppViewModel.reportOwnLocationFailure(error: Throwable) {
    reportLocationStatus(
        status = "manual",
        source = "gps",
        error = error
    )
}
