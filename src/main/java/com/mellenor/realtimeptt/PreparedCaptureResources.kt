/*
 * Bundles the recorder, encoder and effects prepared for one channel's capture so that release()
 * can tear them down together.
 */
package com.mellenor.realtimeptt

import android.media.AudioRecord

internal data class PreparedCaptureResources(
    val channelId: String,
    val codec: NativePTTCaptureCodecSpec,
    val recorder: AudioRecord,
    val encoder: NativePTTCaptureEncoder,
    val audioEffects: NativeCaptureAudioEffects,
    val audioSource: Int,
) {
    fun release() {
        // A failing stop() is swallowed so that the encoder, effects and recorder are still
        // released, with the recorder released last.
        runCatching {
            if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop()
            }
        }
        encoder.release()
        audioEffects.release()
        recorder.release()
    }
}
