/*
 * Reports a GPS location failure with status "location_sharing" through reportLocationStatus.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTAppViewModel.reportDirectLocationFailure(error: Throwable) {
    reportLocationStatus(
        status = "location_sharing",
        source = "gps",
        error = error
    )
}
