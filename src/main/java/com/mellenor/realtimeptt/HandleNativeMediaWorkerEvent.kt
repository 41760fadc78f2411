/*
 * Routes each native media worker event into the runtime. Status, notice, stats and audio-route
 * events copy their payload into terminal state. Audio level events also start or stop the remote
 * playout activity clear. Playout idle restores the channel through onControl, and each publisher
 * lifecycle event is forwarded to its own handler with the event's channel and attempt.
 */
package com.mellenor.realtimeptt

import android.util.Log

import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

internal suspend fun PTTControlRuntime.handleNativeMediaWorkerEvent(event: NativeMediaWorkerEvent) {
    when (event) {
        is NativeMediaWorkerEvent.ListenerStatusChanged -> {
            updateTerminalState { it.copy(listenerStatus = event.status) }
        }

        is NativeMediaWorkerEvent.MediaNoticeChanged -> {
            updateTerminalState { it.copy(mediaNotice = event.notice) }
        }

        is NativeMediaWorkerEvent.ListenerStatsSummaryChanged -> {
            updateTerminalState { it.copy(listenerStatsSummary = event.summary) }
        }

        is NativeMediaWorkerEvent.PublisherStatsSummaryChanged -> {
            updateTerminalState { it.copy(publisherStatsSummary = event.summary) }
        }

        is NativeMediaWorkerEvent.AudioRouteSummaryChanged -> {
            updateTerminalState { it.copy(audioRouteSummary = event.summary) }
        }

        is NativeMediaWorkerEvent.AudioLevelChanged -> {
            // The snapshot is built once so the stored state and the timer decision below read the
            // same values.
            val snapshot = PTTAudioLevelSnapshot(
                active = event.active,
                direction = event.direction,
                rms = event.rms,
                peak = event.peak,
                targetRms = event.targetRms,
                noiseFloorRms = event.noiseFloorRms,
                sequence = event.sequence
            )
            // Worked case: active=false with direction "playout" stores the snapshot and blanks
            // remoteAudioSourceType, and any other direction blanks it as well.
            updateTerminalState { state ->
                state.copy(
                    audioLevel = snapshot,
                    // The remote source type is only kept while playout is active.
                    remoteAudioSourceType = if (snapshot.active && snapshot.direction == "playout") {
                        state.remoteAudioSourceType
                    } else {
                        ""
                    }
                )
            }
            // An active playout level schedules a clear keyed by this snapshot's sequence, while
            // inactive playout cancels it. Any other direction leaves a pending clear as it is.
            if (snapshot.active && snapshot.direction == "playout") {
                scheduleRemotePlayoutActivityClear(snapshot.sequence)
            } else if (!snapshot.active && snapshot.direction == "playout") {
                cancelRemotePlayoutActivityClear()
            }
        }

        is NativeMediaWorkerEvent.PlayoutIdle -> {
            Log.i("PTTControlRuntime", "playout idle event channelId=${event.channelId}")
            // The restore runs inside onControl rather than directly on this event path.
            onControl {
                restoreAfterPlayoutIdle(event)
            }
        }

        is NativeMediaWorkerEvent.PublisherPeerConnected -> {
            // Each publisher stage is forwarded with the event's channel and attempt trace.
            handlePublisherIceConnected(
                channelId = event.channelId,
                attempt = event.attempt
            )
        }

        is NativeMediaWorkerEvent.PublisherRecorderStarted -> {
            handlePublisherRecorderStarted(
                channelId = event.channelId,
                attempt = event.attempt
            )
        }

        is NativeMediaWorkerEvent.PublisherRecorderStopped -> {
            handlePublisherRecorderStopped(
                channelId = event.channelId,
                attempt = event.attempt
            )
        }

        is NativeMediaWorkerEvent.PublisherFirstLocalRtp -> {
            handlePublisherFirstLocalRtp(
                channelId = event.channelId,
                attempt = event.attempt
            )
        }

        is NativeMediaWorkerEvent.PublisherClosed -> {
            // Of the publisher events, only the closed one also passes a notice.
            handlePublisherClosed(
                channelId = event.channelId,
                attempt = event.attempt,
                notice = event.notice
            )
        }
    }
}
