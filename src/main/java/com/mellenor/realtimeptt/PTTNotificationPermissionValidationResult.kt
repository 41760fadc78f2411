package com.mellenor.realtimeptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * Outcome of checking that PTT notifications may be posted: already granted, a permission request
 * is on its way (its answer comes later), or the check failed.
 */
sealed interface PTTNotificationPermissionValidationResult {
    data object Granted : PTTNotificationPermissionValidationResult

    data object PermissionRequested : PTTNotificationPermissionValidationResult

    data object Failed : PTTNotificationPermissionValidationResult
}

/**
 * Checks that PTT notifications may be posted (Android 13 and later ask for POST_NOTIFICATIONS). When they
 * may not, the permission is asked for through [launcher], whose answer comes later; when asking can't
 * start, [requestPermission] is told it was not granted.
 */
fun ensurePTTNotificationPermissionReady(
    context: Context,
    setScreenState: (Boolean, String?, String) -> Unit,
    setError: (String?) -> Unit,
    requestPermission: (Boolean) -> Unit,
    loadingText: String,
    informProgress: Boolean,
    launcher: ManagedActivityResultLauncher<*, *>,
): PTTNotificationPermissionValidationResult {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    ) {
        return PTTNotificationPermissionValidationResult.Granted
    }
    setError(null)
    if (informProgress) setScreenState(true, null, loadingText)
    return try {
        @Suppress("UNCHECKED_CAST")
        (launcher as ManagedActivityResultLauncher<String, *>).launch(Manifest.permission.POST_NOTIFICATIONS)
        PTTNotificationPermissionValidationResult.PermissionRequested
    } catch (error: RuntimeException) {
        requestPermission(false)
        PTTNotificationPermissionValidationResult.Failed
    }
}
