/*
 * Lists the stages a native media probe can run, as plain constants.
 */
package com.mellenor.realtimeptt

enum class NativeMediaProbeStage {
    EXPLICIT_AUDIO_CAPTURE,
    EXPLICIT_AUDIO_PLAYOUT,
    OPUS_CODEC_ROUNDTRIP,
}
