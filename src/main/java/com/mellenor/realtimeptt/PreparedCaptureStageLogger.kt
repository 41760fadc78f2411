/*
 * Function object passed as logStage to createCaptureResourcesLocked during precreation; each
 * stage is logged through the runtime's companion with elapsed time since captureStartAtMs, plus
 * channel and codec.
 */
package com.mellenor.realtimeptt

internal class PreparedCaptureStageLogger(
    private val captureStartAtMs: Long,
    private val runtime: ExplicitNativePTTMediaRuntime,
    private val channelId: String,
    private val captureCodec: NativePTTCaptureCodecSpec,
) : (String) -> Unit {
    override fun invoke(stage: String) {
        ExplicitNativePTTMediaRuntime.logPreparedCaptureStage(
            captureStartAtMs = captureStartAtMs,
            runtime = runtime,
            channelId = channelId,
            captureCodec = captureCodec,
            stage = stage,
        )
    }
}
