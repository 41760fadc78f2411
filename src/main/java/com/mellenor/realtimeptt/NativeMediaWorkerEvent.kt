/*
 * Defines the closed set of immutable event values that a media worker reports: text summaries and
 * notices, numeric audio-level readings, and per-channel publisher and playout milestones.
 * Consumers can switch over them exhaustively.
 */
package com.mellenor.realtimeptt

/**
 * Being sealed, every implementer is declared here, so a `when` over this type needs no else
 * branch and fails to compile if a new variant is left unhandled.
 */
sealed interface NativeMediaWorkerEvent {
    data class MediaNoticeChanged(
        val notice: String,
    ) : NativeMediaWorkerEvent

    data class ListenerStatusChanged(
        val status: String,
    ) : NativeMediaWorkerEvent

    data class ListenerStatsSummaryChanged(
        val summary: String,
    ) : NativeMediaWorkerEvent

    data class PublisherStatsSummaryChanged(
        val summary: String,
    ) : NativeMediaWorkerEvent

    data class AudioRouteSummaryChanged(
        val summary: String,
    ) : NativeMediaWorkerEvent

    data class AudioLevelChanged(
        val active: Boolean,
        val direction: String,
        val rms: Int,
        val peak: Int,
        val targetRms: Int,
        val noiseFloorRms: Int,
        val sequence: Long,
    ) : NativeMediaWorkerEvent

    data class PlayoutIdle(
        val channelId: String,
    ) : NativeMediaWorkerEvent

    /**
     * The attempt trace is nullable, so a publisher event may arrive without a trace and handlers
     * must accept that case.
     */
    data class PublisherPeerConnected(
        val channelId: String,
        val attempt: PttAttemptTrace?,
    ) : NativeMediaWorkerEvent

    data class PublisherFirstLocalRtp(
        val channelId: String,
        val attempt: PttAttemptTrace?,
    ) : NativeMediaWorkerEvent

    data class PublisherRecorderStarted(
        val channelId: String,
        val attempt: PttAttemptTrace?,
    ) : NativeMediaWorkerEvent

    data class PublisherRecorderStopped(
        val channelId: String,
        val attempt: PttAttemptTrace?,
    ) : NativeMediaWorkerEvent

    /**
     * Of the five publisher events, only this one also carries a notice string along with the
     * channel and trace.
     */
    data class PublisherClosed(
        val channelId: String,
        val attempt: PttAttemptTrace?,
        val notice: String,
    ) : NativeMediaWorkerEvent
}
