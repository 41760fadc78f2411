/*
 * Foreground service type flags, each a distinct single bit, so masks combine with or.
 */
package com.mellenor.realtimeptt

internal object RuntimeForegroundTypeCompat {
    const val DATA_SYNC = 0x00000001
    const val MEDIA_PLAYBACK = 0x00000002
    const val LOCATION = 0x00000008
    const val MICROPHONE = 0x00000080
    const val CAMERA = 0x00000040
}
