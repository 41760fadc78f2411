/*
 * Receives OkHttp WebSocket callbacks for one realtime connection and forwards them to
 * PTTControlRuntime, passing along the socket, the generation it was created under and, for
 * failures, its connect target. Open and message handling compare the socket and generation
 * through isCurrentRealtimeSocket, so traffic from a replaced socket is ignored. Text frames are
 * decoded as WsEnvelopeDto and routed by kind. Management, ready and PTT events go to suspend
 * handlers launched on the runtime scope. Command results and audio frames are handled on the
 * callback thread. Voice call, notification and conversation events are emitted to
 * mutableAppRealtimeEvents.
 */
package com.mellenor.realtimeptt

import android.util.Log
import com.mellenor.realtimeptt.core.network.WsEnvelopeDto
import com.mellenor.realtimeptt.core.network.parseErrorMessage
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class RealtimeSocketListener(
    private val runtime: PTTControlRuntime,
    private val socketGeneration: Long,
    private val target: RealtimeConnectTarget,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The current-socket check runs inside the coroutine, so a socket replaced before the
        // launch starts records nothing.
        runtime.scope.launch {
            if (!runtime.isCurrentRealtimeSocket(webSocket, socketGeneration)) return@launch
            runtime.recordDiagnostic(
                "control.websocket_opened",
                payload = buildJsonObject {
                    put("websocket_generation", socketGeneration)
                    put("http_code", response.code)
                },
            )
            // An open socket is only marked "connecting"; the ready envelope is handled separately
            // by handleRealtimeReadyMessage. Clearing mediaNotice drops a notice left by an
            // earlier attempt.
            runtime.updateTerminalState { state -> state.copy(websocketStatus = "connecting", mediaNotice = "") }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // This check runs once, before decoding, for every kind; the launched handlers still
        // receive the socket and generation because the socket may be replaced before their
        // coroutine runs.
        if (!runtime.isCurrentRealtimeSocket(webSocket, socketGeneration)) return
        // A payload that fails to decode is only logged. An unknown kind matches no branch and is
        // ignored, as is a known kind whose payload field is null.
        runCatching { runtime.json.decodeFromString(WsEnvelopeDto.serializer(), text) }
            .onSuccess { envelope ->
                when (envelope.kind) {
                    "management_event" -> {
                        val managementEvent = envelope.managementEvent ?: return
                        runtime.scope.launch { runtime.handleRealtimeManagementMessage(webSocket, socketGeneration, managementEvent) }
                    }
                    "ready" -> {
                        runtime.scope.launch { runtime.handleRealtimeReadyMessage(webSocket, socketGeneration, envelope) }
                    }
                    "ptt_event" -> {
                        val pttEvent = envelope.pttEvent ?: return
                        runtime.scope.launch { runtime.applyRealtimeEventIfCurrent(webSocket, socketGeneration, pttEvent) }
                    }
                    "ptt_command_result" -> {
                        val commandResult = envelope.pttCommandResult ?: return
                        // This check is repeated just before handling, even though the check at
                        // the top already passed.
                        if (runtime.isCurrentRealtimeSocket(webSocket, socketGeneration)) {
                            runtime.handlePTTCommandResult(commandResult)
                        }
                    }
                    "ptt_audio_frame" -> {
                        // Frames are dropped when native media is off. Accepted frames have their
                        // source remembered before they reach mediaRuntime, and nothing is handled
                        // if mediaRuntime is null.
                        if (!runtime.nativeMediaEnabled) return
                        val frame = envelope.pttAudioFrame ?: return
                        if (!runtime.isCurrentRealtimeSocket(webSocket, socketGeneration)) return
                        if (runtime.shouldAcceptIncomingAudioFrame(frame)) {
                            runtime.rememberIncomingAudioFrameSource(frame)
                            runtime.mediaRuntime?.handleAudioFrame(frame)
                        }
                    }
                    "voice_call_event" -> {
                        val voiceCallEvent = envelope.voiceCallEvent ?: return
                        // tryEmit does not suspend. Whether an event is dropped when the flow is
                        // full depends on how mutableAppRealtimeEvents was created.
                        runtime.mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.VoiceCall(voiceCallEvent))
                    }
                    "notification_event" -> {
                        val notificationEvent = envelope.notificationEvent ?: return
                        runtime.mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.Notification(notificationEvent))
                    }
                    "conversation_event" -> {
                        val conversationEvent = envelope.conversationEvent ?: return
                        runtime.mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.Conversation(conversationEvent))
                    }
                }
            }
            .onFailure { error ->
                Log.w("PTTControlRuntime", "Failed to parse websocket payload: ${error.message}")
            }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // The body is read and parsed before launching. A null response passes a null body to
        // parseErrorMessage.
        val errorBody = response?.body?.string()
        val errorMessage = parseErrorMessage(errorBody, runtime.json)
        val displayNotice = errorMessage.userFacingRealtimeNoticeOrBlank()
        runtime.scope.launch {
            runtime.handleRealtimeSocketFailure(webSocket, socketGeneration, target, response, t, errorMessage, displayNotice)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // The server began the close; answering it completes the handshake, and onClosed follows.
        webSocket.close(1000, null)
    }
    /**
     * The close code and reason are passed on with the generation, so handleRealtimeSocketClosed
     * can tell whether this socket is still the current one.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        runtime.scope.launch {
            runtime.handleRealtimeSocketClosed(webSocket, socketGeneration, reason, code)
        }
    }
}
