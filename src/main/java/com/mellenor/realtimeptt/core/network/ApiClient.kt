/*
 * Builds the Retrofit service used for API calls, using a Json setup that tolerates unknown,
 * missing or loosely formatted fields. Its OkHttp client adds caller-supplied headers and an
 * optional bearer token to every outgoing request. The token provider is called once per request,
 * so a changed token applies to later calls without rebuilding the client.
 */
package com.mellenor.realtimeptt.core.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal fun defaultJson(): Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
}

internal fun buildApiClient(
    environment: AndroidRuntimeEnvironment,
    json: Json,
    tokenProvider: () -> String?,
    clientHeaders: Map<String, String> = emptyMap(),
    configureHttpClient: (OkHttpClient.Builder) -> Unit = {},
): RealtimeApiService {
    // configureHttpClient runs first, so any interceptors it adds come before this one in the
    // chain.
    val okHttpClient =
        OkHttpClient.Builder()
            .also(configureHttpClient)
            .addInterceptor(
            Interceptor { chain ->
                val token = tokenProvider().orEmpty()
                val requestBuilder = chain.request().newBuilder()
                clientHeaders.forEach { (name, value) ->
                    val normalizedName = name.trim()
                    val normalizedValue = value.trim()
                    // Entries whose trimmed name or value is blank are skipped rather than sent
                    // empty.
                    if (normalizedName.isNotBlank() && normalizedValue.isNotBlank()) {
                        requestBuilder.header(normalizedName, normalizedValue)
                    }
                }
                // A null or blank token leaves Authorization unset; otherwise header() replaces
                // any existing Authorization with Bearer plus the token.
                val request =
                    if (token.isBlank()) {
                        requestBuilder.build()
                    } else {
                        requestBuilder
                            .header("Authorization", "Bearer $token")
                            .build()
                    }
                chain.proceed(request)
            },
        ).build()

    // Trailing slashes are collapsed to exactly one, so host/api// becomes host/api/, as
    // Retrofit's baseUrl expects.
    val retrofit =
        Retrofit.Builder()
            .baseUrl("${environment.apiBaseUrl.trimEnd('/')}/")
            .client(okHttpClient)
            .addConverterFactory(
                json.asConverterFactory(
                    "application/json".toMediaType(),
                ),
            ).build()
    return retrofit.create(RealtimeApiService::class.java)
}
