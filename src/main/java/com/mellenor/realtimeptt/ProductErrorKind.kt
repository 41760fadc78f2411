/*
 * Results of classifyProductError; productSafeErrorMessage turns SILENT into an empty string.
 */
package com.mellenor.realtimeptt

enum class ProductErrorKind {
    SILENT,
    FALLBACK,
    INVALID_CREDENTIALS,
    SIGN_IN_REQUIRED,
    UPDATE_REQUIRED,
    PEER_UNAVAILABLE,
}
