/*
 * Turns Retrofit responses into payloads or thrown exceptions. Each require* extension unwraps a
 * successful body. For a response outside 2xx, the error body is read and passed to
 * parseApiException, which turns an app_version_unsupported code into
 * AppVersionUnsupportedException and any other structured error into an ApiException that keeps
 * the server's error code.
 */
package com.mellenor.realtimeptt.core.network

import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.Response

fun <T> Response<ApiEnvelope<T>>.requireData(json: Json): T {
    if (!isSuccessful) {
        throw parseApiException(errorBody()?.string(), code(), json)
    }
    // A successful response with no body or null data fails with IllegalStateException from
    // error(), not with an ApiException.
    return body()?.data ?: error("empty response body")
}

@Throws(IOException::class)
fun <T : Any> Response<ApiListEnvelope<T>>.requireList(json: Json): List<T> {
    if (!isSuccessful) {
        throw parseApiException(errorBody()?.string(), code(), json)
    }
    // Unlike requireData, a missing body here gives an empty list rather than an error.
    return body()?.items.orEmpty()
}

fun <T : Any> Response<ApiEnvelope<ApiListEnvelope<T>>>.requireNestedList(
    json: Json,
): List<T> {
    if (!isSuccessful) {
        throw parseApiException(errorBody()?.string(), code(), json)
    }
    return body()?.data?.items.orEmpty()
}

fun <T : Any> Response<T>.requireBody(json: Json): T {
    if (!isSuccessful) {
        throw parseApiException(errorBody()?.string(), code(), json)
    }
    return body() ?: throw ApiException(
        message = "empty response body",
        httpCode = code(),
    )
}

fun parseErrorMessage(payload: String?, json: Json): String {
    // Passes 0 as the HTTP code because only the resulting message is used.
    return parseApiException(payload, httpCode = 0, json = json).message ?: "request failed"
}

fun parseApiException(payload: String?, httpCode: Int, json: Json): ApiException {
    // A null or blank error body becomes a generic failure that still carries the status code.
    if (payload.isNullOrBlank()) {
        return ApiException("request failed", httpCode = httpCode)
    }

    return try {
        val envelope = json.decodeFromString(ApiErrorEnvelope.serializer(), payload)
        val update = envelope.data?.update
        if (envelope.error.code == "app_version_unsupported") {
            AppVersionUnsupportedException(
                message = envelope.error.message,
                httpCode = httpCode,
                update = update,
            )
        } else {
            ApiException(
                message = envelope.error.message,
                httpCode = httpCode,
                errorCode = envelope.error.code,
            )
        }
    } catch (e: SerializationException) {
        // Payload is not a structured error envelope; surface it verbatim
        ApiException(payload, httpCode = httpCode)
    }
}
