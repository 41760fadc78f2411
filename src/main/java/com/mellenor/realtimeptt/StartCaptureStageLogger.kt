/*
 * Function object passed as logStage to createCaptureResourcesLocked when capture starts without
 * precreated resources; each stage is logged through the runtime's companion with elapsed time
 * since captureStartAtMs, plus channel, attempt and codec.
 */
package com.mellenor.realtimeptt

internal class StartCaptureStageLogger(
    private val captureStartAtMs: Long,
    private val runtime: ExplicitNativePTTMediaRuntime,
    private val channelId: String,
    private val attempt: PttAttemptTrace?,
    private val captureCodec: NativePTTCaptureCodecSpec,
) : (String) -> Unit {
    override fun invoke(stage: String) {
        ExplicitNativePTTMediaRuntime.logCaptureStage(
            captureStartAtMs = captureStartAtMs,
            runtime = runtime,
            channelId = channelId,
            attempt = attempt,
            captureCodec = captureCodec,
            stage = stage,
        )
    }
}
