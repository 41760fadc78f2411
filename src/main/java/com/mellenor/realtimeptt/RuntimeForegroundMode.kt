/*
 * Maps each runtime phase to the foreground service type bits it declares. The bits combine with
 * or, so emergency talking adds camera to talking's playback and microphone.
 */
package com.mellenor.realtimeptt

// Foreground service type masks: DATA_SYNC = 0x01, MEDIA_PLAYBACK = 0x02, CAMERA = 0x40, MICROPHONE = 0x80.
enum class RuntimeForegroundMode(val typeMask: Int) {
    BOOTSTRAP(RuntimeForegroundTypeCompat.DATA_SYNC),
    IDLE(RuntimeForegroundTypeCompat.DATA_SYNC),
    LISTENING(RuntimeForegroundTypeCompat.MEDIA_PLAYBACK),
    TALKING(
        RuntimeForegroundTypeCompat.MEDIA_PLAYBACK or
            RuntimeForegroundTypeCompat.MICROPHONE,
    ),
    EMERGENCY_TALKING(
        RuntimeForegroundTypeCompat.MEDIA_PLAYBACK or
            RuntimeForegroundTypeCompat.MICROPHONE or
            RuntimeForegroundTypeCompat.CAMERA,
    )
}
