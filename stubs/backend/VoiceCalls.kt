// Stands in for the app's backend: voice calls, direct and group, as a state machine (ringing,
// active, ended) whose events reach every participant, and the media-session exchange. The SDP
// answer is made from the offer, with a host candidate on a UDP port held for the session; no
// media is bridged, as no WebRTC engine runs here.
package stubs.backend

import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse

internal class VoiceCalls(b: StubBackend) : Area(b) {
    private class Participant(val user: User, val role: String, var status: String) {
        var joinedAt: String? = null
        var leftAt: String? = null
        var updatedAt = now()
    }

    private class VoiceCall(val id: String, val mode: String, val title: String, val createdBy: String, val participants: List<Participant>) {
        var status = "ringing"
        var startedAt: String? = null
        var endedAt: String? = null
        var endReason = ""
        val createdAt = now()
        var updatedAt = createdAt
    }

    private val calls = linkedMapOf<String, VoiceCall>()
    private class MediaSession(val callId: String, val socket: DatagramSocket)

    private val mediaSessions = mutableMapOf<String, MediaSession>()
    private val random = SecureRandom()

    override fun routes() {
        val base = "/api/v1/voice-calls"
        b.route("GET", "$base/active") { call ->
            listEnvelope(calls.values.filter { vc -> vc.status != "ended" && vc.participants.any { it.user == call.me && it.status in LIVE } }.map(::callJson))
        }
        b.route("POST", "$base/direct") { call ->
            val callee = b.user(call.body.str("callee_user_id"), "voice_call_target_not_found")
            if (callee == call.me) throw HttpError(422, "voice_call_target_is_self", "you can't call yourself")
            create(call.me, listOf(callee), "direct", "")
        }
        b.route("POST", "$base/group") { call ->
            val ids = (call.body["participant_user_ids"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }.distinct() - call.me.id
            if (ids.isEmpty()) throw HttpError(422, "voice_call_participants_required", "name at least one participant")
            if (ids.size + 1 > MAX_GROUP) throw HttpError(422, "voice_call_too_many_participants", "at most $MAX_GROUP participants")
            create(call.me, ids.map { b.user(it, "voice_call_target_not_found") }, "group", call.body.str("title"))
        }
        b.route("POST", "$base/{id}/answer") { call ->
            val (vc, me) = find(call)
            if (me.status != "ringing") throw HttpError(409, "voice_call_not_ringing", "this call is not ringing for you")
            me.status = "answered"
            me.joinedAt = now()
            vc.status = "active"
            vc.startedAt = vc.startedAt ?: me.joinedAt
            changed(vc, me, "voice_call.answered", "")
        }
        b.route("POST", "$base/{id}/decline") { call ->
            val (vc, me) = find(call)
            if (me.status != "ringing") throw HttpError(409, "voice_call_not_ringing", "this call is not ringing for you")
            me.status = "declined"
            changed(vc, me, "voice_call.declined", "declined")
        }
        b.route("POST", "$base/{id}/hangup") { call ->
            val (vc, me) = find(call)
            if (me.status !in LIVE) throw HttpError(409, "voice_call_not_joined", "you are not in this call")
            me.status = "left"
            me.leftAt = now()
            changed(vc, me, "voice_call.participant_left", "hangup")
        }
        b.route("GET", "$base/{id}/media-config") { call ->
            val (vc, _) = find(call)
            obj("call_id" to vc.id, "max_participants" to max(vc)) + MEDIA
        }
        b.route("POST", "$base/{id}/media/sessions") { call ->
            val (vc, me) = find(call)
            if (vc.status != "active" || me.status != "answered") throw HttpError(409, "voice_call_not_active", "the call is not active for you")
            val offer = call.body.obj("offer")
            if (offer?.str("type") != "offer" || offer.str("sdp").isBlank()) throw HttpError(422, "invalid_offer", "an SDP offer is required")
            val id = b.nextId("media")
            val session = MediaSession(vc.id, DatagramSocket(0, InetAddress.getLoopbackAddress())).also { mediaSessions[id] = it }
            obj(
                "call_id" to vc.id, "media_session_id" to id, "max_participants" to max(vc), "trickle_enabled" to false,
                "answer" to obj("type" to "answer", "sdp" to answerFor(offer.str("sdp"), session.socket)),
            ) + MEDIA
        }
        b.route("DELETE", "$base/{id}/media/sessions/{session}") { call ->
            find(call)
            mediaSessions.remove(call.params[1])?.socket?.close() ?: throw HttpError(404, "media_session_not_found", "no such media session")
            MockResponse().setResponseCode(204)
        }
    }

    private fun create(caller: User, callees: List<User>, mode: String, title: String): JsonObject {
        if (callees.none { b.online(it.id) }) throw HttpError(409, "voice_call_peer_offline", "nobody you called is online")
        val vc = VoiceCall(b.nextId("call"), mode, title, caller.id,
            listOf(Participant(caller, "caller", "answered").apply { joinedAt = now() }) + callees.map { Participant(it, "callee", "ringing") })
        calls[vc.id] = vc
        b.schedule(RING_TIMEOUT_MS) {
            val unanswered = vc.participants.filter { it.status == "ringing" }
            if (vc.status != "ended" && unanswered.isNotEmpty()) {
                unanswered.forEach { it.status = "missed"; it.updatedAt = now() }
                changed(vc, null, "voice_call.missed", "no_answer")
            }
        }
        return obj("call" to callJson(vc), "event" to emit(vc, caller, "voice_call.ringing", ""))
    }

    /** After a participant's change: the call ends once fewer than two are ringing or in it. */
    private fun changed(vc: VoiceCall, actor: Participant?, type: String, reason: String): JsonObject {
        val time = now()
        actor?.updatedAt = time
        vc.updatedAt = time
        val live = vc.participants.filter { it.status in LIVE }
        val ended = live.size < 2
        if (ended) {
            vc.status = "ended"
            vc.endedAt = time
            vc.endReason = reason
            live.forEach { it.status = "left"; it.leftAt = time; it.updatedAt = time }
            mediaSessions.values.filter { it.callId == vc.id }.forEach { it.socket.close() }
            mediaSessions.values.removeAll { it.callId == vc.id }
        }
        return obj("call" to callJson(vc), "event" to emit(vc, actor?.user, if (ended) "voice_call.ended" else type, reason))
    }

    private fun emit(vc: VoiceCall, actor: User?, type: String, reason: String): JsonObject {
        val event = obj("type" to type, "call_id" to vc.id, "actor_user_id" to actor?.id, "reason" to reason, "created_at" to now(), "call" to callJson(vc))
        b.sendToUsers(vc.participants.map { it.user.id }, "realtime", obj("kind" to "voice_call_event", "voice_call_event" to event))
        return event
    }

    private fun find(call: Call): Pair<VoiceCall, Participant> {
        val vc = calls[call.params[0]] ?: throw HttpError(404, "voice_call_not_found", "no such call")
        val me = vc.participants.firstOrNull { it.user == call.me } ?: throw HttpError(404, "voice_call_not_found", "no such call")
        return vc to me
    }

    private fun max(vc: VoiceCall) = if (vc.mode == "direct") 2 else MAX_GROUP

    private fun callJson(vc: VoiceCall) = obj(
        "id" to vc.id, "call_mode" to vc.mode, "status" to vc.status, "title" to vc.title,
        "created_by_user_id" to vc.createdBy, "max_participants" to max(vc), "started_at" to vc.startedAt, "ended_at" to vc.endedAt,
        "end_reason" to vc.endReason, "created_at" to vc.createdAt, "updated_at" to vc.updatedAt,
        "participants" to vc.participants.map {
            obj("user_id" to it.user.id, "handle" to it.user.handle, "display_name" to it.user.displayName, "role" to it.role,
                "status" to it.status, "joined_at" to it.joinedAt, "left_at" to it.leftAt, "updated_at" to it.updatedAt)
        },
    ) + MEDIA.filterKeys { it != "ice_servers" }.let(::JsonObject)

    /**
     * The offer's media sections answered with this side's ICE and DTLS values and one host candidate at [socket];
     * the offerer's streams and candidates left out.
     */
    private fun answerFor(offer: String, socket: DatagramSocket): String {
        fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val ufrag = token(4)
        val pwd = token(12)
        // The fingerprint is random bytes rather than the hash of a DTLS certificate, as a real
        // SDP answer carries, so no DTLS handshake can ever match it.
        val fingerprint = ByteArray(32).also(random::nextBytes).joinToString(":") { "%02X".format(it) }
        // Nothing reads from this socket, so ICE binding requests sent to the candidate get no
        // reply, whereas a real ICE agent answers them.
        val candidate = "a=candidate:1 1 udp 2130706431 ${socket.localAddress.hostAddress} ${socket.localPort} typ host"
        return offer.lineSequence().map { it.trimEnd('\r') }
            .filter { line -> line.isNotEmpty() && DROPPED.none { line.startsWith(it) } }
            .map { line ->
                when {
                    line.startsWith("o=") -> "o=- ${random.nextInt(Int.MAX_VALUE)} 2 IN IP4 127.0.0.1"
                    line.startsWith("a=ice-ufrag:") -> "a=ice-ufrag:$ufrag"
                    line.startsWith("a=ice-pwd:") -> "a=ice-pwd:$pwd"
                    line.startsWith("a=fingerprint:") -> "a=fingerprint:sha-256 $fingerprint"
                    line.startsWith("a=setup:") -> "a=setup:active"
                    line == "a=sendonly" -> "a=recvonly"
                    line == "a=recvonly" -> "a=sendonly"
                    else -> line
                }
            }.flatMap { line -> if (line.startsWith("a=mid:")) listOf(line, candidate) else listOf(line) }
            .joinToString("\r\n", postfix = "\r\n")
    }

    private companion object {
        const val MAX_GROUP = 8
        const val RING_TIMEOUT_MS = 45_000L
        val LIVE = setOf("ringing", "answered")
        val DROPPED = listOf("a=candidate", "a=end-of-candidates", "a=ssrc", "a=msid", "a=ice-options")
        val MEDIA = obj(
            "media_profile" to "audio", "recording_required" to false, "recording_notice" to "",
            "recording_retention_days" to 0, "ice_servers" to emptyList<Any>(),
        )
    }
}
