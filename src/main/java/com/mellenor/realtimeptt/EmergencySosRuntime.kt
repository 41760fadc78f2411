package com.mellenor.realtimeptt

import android.media.AudioRecord
import android.util.Log

internal val EMERGENCY_AUTH_EXPIRED_HTTP_CODES = setOf(401, 403)

/**
 * Keeps reading until the buffer is full, since one read may return fewer bytes than asked.
 */
internal fun readFullEmergencyPcmFrame(
  recorder: AudioRecord,
  buffer: ByteArray,
): Int {
  var totalRead = 0
  while (totalRead < buffer.size) {
    val read = AndroidAudioCompat.readBlocking(
      recorder,
      buffer,
      totalRead,
      buffer.size - totalRead,
    )
    when {
      // A negative result is returned as-is, and bytes already read are dropped.
      read < 0 -> {
        Log.w("EmergencySosRuntime", "Emergency AudioRecord read failed code=$read")
        return read
      }
      // Zero ends the loop early, so the count can be less than buffer.size.
      read == 0 -> return totalRead
      else -> totalRead += read
    }
  }
  return totalRead
}
