/*
 * An ApiException whose error code is always "app_version_unsupported", optionally carrying an
 * Android update manifest alongside the HTTP status.
 */
package com.mellenor.realtimeptt.core.network

class AppVersionUnsupportedException(
    message: String,
    httpCode: Int,
    val update: AndroidUpdateManifestDto? = null,
) : ApiException(
    message = message,
    httpCode = httpCode,
    errorCode = "app_version_unsupported",
)
