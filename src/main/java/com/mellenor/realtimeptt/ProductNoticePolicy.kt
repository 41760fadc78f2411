/*
 * Turns failures into user notices and into log summaries. classifyProductError sorts an error
 * code, message and HTTP status into a ProductErrorKind by checking rules in a fixed order.
 * productSafeErrorMessage reads those inputs from a Throwable, using the ApiException fields when
 * present, and maps the kind to a string resource or to the caller's fallback.
 * diagnosticErrorSummary builds the text used for diagnostics.
 */
package com.mellenor.realtimeptt

import android.content.Context

import com.mellenor.realtimeptt.core.network.ApiException

import java.io.IOException

fun classifyProductError(
    context: ProductErrorContext,
    errorCode: String,
    rawMessage: String,
    httpCode: Int = 0,
): ProductErrorKind {
    if (context == ProductErrorContext.BACKGROUND) return ProductErrorKind.SILENT
    // Trimming and lowercasing let " Session_Expired " match the lowercase code sets.
    val code = errorCode.trim().lowercase()
    val msg = rawMessage.trim().lowercase()
    // These codes are checked before the 401 rule, so they win even when httpCode is 401.
    if (code == "app_version_unsupported") return ProductErrorKind.UPDATE_REQUIRED
    if (code == "invalid_credentials") return ProductErrorKind.INVALID_CREDENTIALS
    // An auth code or HTTP 401 means wrong credentials on the login screen and an expired sign-in
    // elsewhere; for example, 401 with an empty code under PTT gives SIGN_IN_REQUIRED.
    if (code in authenticationErrorCodes || httpCode == 401) {
        return if (context == ProductErrorContext.LOGIN) {
            ProductErrorKind.INVALID_CREDENTIALS
        } else {
            ProductErrorKind.SIGN_IN_REQUIRED
        }
    }
    if (
        code in voiceCallPeerUnavailableCodes ||
        msg.contains("direct voice call peer is offline") ||
        msg.contains("voice call peer is offline")
    ) {
        return ProductErrorKind.PEER_UNAVAILABLE
    }
    return ProductErrorKind.FALLBACK
}

fun Context.productSafeErrorMessage(
    error: Throwable,
    context: ProductErrorContext,
    fallbackRes: Int,
): String {
    val apiError = error as? ApiException
    val kind = classifyProductError(
        context = context,
        errorCode = apiError?.errorCode.orEmpty(),
        rawMessage = error.message.orEmpty(),
        httpCode = apiError?.httpCode ?: 0,
    )
    return when (kind) {
        ProductErrorKind.SILENT -> ""
        ProductErrorKind.INVALID_CREDENTIALS -> getString(R.string.login_invalid_credentials)
        ProductErrorKind.SIGN_IN_REQUIRED -> getString(R.string.error_sign_in_required)
        ProductErrorKind.UPDATE_REQUIRED -> getString(R.string.ptt_notice_update_required)
        ProductErrorKind.PEER_UNAVAILABLE -> getString(R.string.voice_call_peer_unavailable)
        ProductErrorKind.FALLBACK -> getString(fallbackRes)
    }
}

fun Throwable.diagnosticErrorSummary(): String = when (this) {
    is ApiException -> buildString {
        append("api")
        if (errorCode.isNotBlank()) append(" code=${errorCode}")
        if (httpCode > 0) append(" http=${httpCode}")
        if (!message.isNullOrBlank()) append(" message=${message}")
    }
    is IOException -> "io ${message.orEmpty()}"
    else -> "${javaClass.simpleName} ${message.orEmpty()}".trim()
}

private val authenticationErrorCodes = setOf(
    "authentication_required",
    "session_expired",
    "session_invalid",
    "unauthorized",
)

private val voiceCallPeerUnavailableCodes = setOf(
    "peer_not_found",
    "voice_call_peer_offline",
    "voice_call_target_not_found",
)
