package com.mellenor.realtimeptt

// Foreground service type masks: DATA_SYNC = 0x01, MEDIA_PLAYBACK = 0x02, CAMERA = 0x40, MICROPHONE = 0x80.
enum class RuntimeForegroundMode(val typeMask: Int) {
    /**
     * BOOTSTRAP and IDLE share the data-sync mask. Only the talking modes add the microphone.
     */
    BOOTSTRAP(0x00000001),
    IDLE(0x00000001),
    LISTENING(0x00000002),
    TALKING(
        0x00000002 or
            0x00000080,
    ),
    /**
     * Same as TALKING plus camera.
     */
    EMERGENCY_TALKING(
        0x00000002 or
            0x00000080 or
            0x00000040,
    )
}
