@file:JvmName("AndroidClientMetadataKt")

package com.mellenor.realtimeptt

import okhttp3.Request

fun Request.Builder.addAnetcallHeaders(headers: Map<String, String>): Request.Builder {
    headers.forEach { (name, value) ->
        val safeName = name.trim()
        val safeValue = value.trim()
        if (safeName.isNotBlank() && safeValue.isNotBlank()) {
            // header() replaces any earlier value with the same name, so the last duplicate wins.
            header(safeName, safeValue)
        }
    }
    return this
}
