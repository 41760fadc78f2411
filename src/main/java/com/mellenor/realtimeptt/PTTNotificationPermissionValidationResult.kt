package com.mellenor.realtimeptt

/**
 * Outcome of checking that PTT notifications may be posted: already granted, a permission request
 * is on its way (its answer comes later), or the check failed.
 */
sealed interface PTTNotificationPermissionValidationResult {
    data object Granted : PTTNotificationPermissionValidationResult

    data object PermissionRequested : PTTNotificationPermissionValidationResult

    data object Failed : PTTNotificationPermissionValidationResult
}
