/*
 * Writes bytes to a cache file, creating any missing parent directories first.
 */
package com.mellenor.realtimeptt

import java.io.File

internal fun writeVoiceMessageCache(cachedFile: File, bytes: ByteArray) {
    cachedFile.parentFile?.mkdirs()
    cachedFile.writeBytes(bytes)
}
