/*
 * Holds the app update UI state: a status kind, an optional fetched manifest and error text, idle
 * by default.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.AndroidUpdateManifestDto

data class AppUpdateUiState(
    val status: AppUpdateStatusKind = AppUpdateStatusKind.IDLE,
    val manifest: AndroidUpdateManifestDto? = null,
    val errorMessage: String = ""
)
