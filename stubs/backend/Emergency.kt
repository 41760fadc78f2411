// Stands in for the app's backend: emergency SOS, started and ended on the emergency socket of
// every member of the channel, with the caller's audio relayed to the others, and SOS photos.
package stubs.backend

import kotlinx.serialization.json.JsonObject

internal class Emergency(b: StubBackend) : Area(b) {
    private class Sos(val id: String, val channelId: String, val members: Set<String>, val session: Session, val durationMs: Long, val location: JsonObject?) {
        val createdAt = now()
        val expiresAt = later(durationMs)
        var ended = false
    }

    private val sosById = mutableMapOf<String, Sos>()
    private val photos = mutableMapOf<String, ByteArray>()

    override fun routes() {
        b.route("POST", "/api/v1/emergency/sos") { call ->
            val channelId = call.body.str("channel_id")
            val members = b.ptt.membersOf(call.me, channelId)
            val location = call.body.obj("location")?.let { fix -> runCatching { b.messaging.report(call.session!!, fix, "emergency_sos") }.getOrNull() }
            val durationMs = (call.body.long("duration_ms") ?: 6_000).coerceIn(1_000, 120_000)
            val sos = Sos(b.nextId("sos"), channelId, members, call.session!!, durationMs, location)
            sosById[sos.id] = sos
            val started = broadcast(sos, "emergency.sos.started", "")
            b.schedule(durationMs) {
                if (!sos.ended) {
                    sos.ended = true
                    broadcast(sos, "emergency.sos.ended", "expired")
                }
            }
            obj(
                "sos_id" to sos.id, "channel_id" to channelId, "duration_ms" to durationMs, "expires_at" to sos.expiresAt,
                "location_status" to status(sos), "location" to location, "event" to started,
            )
        }
        b.route("POST", "/api/v1/emergency/sos/{id}/photos") { call ->
            val sos = sosById[call.params[0]]?.takeIf { it.session.user == call.me } ?: throw HttpError(404, "emergency_sos_not_found", "no such SOS")
            val bytes = call.parts()["file"]?.third?.takeIf { it.isNotEmpty() } ?: throw HttpError(422, "photo_required", "the photo is missing or empty")
            val id = b.nextId("sos-photo-${sos.id}")
            photos[id] = bytes
            obj("asset" to obj("id" to id, "size_bytes" to bytes.size, "content_type" to "image/jpeg"))
        }
    }

    /** An audio frame from the SOS caller's emergency socket, passed to the other members' emergency sockets. */
    fun relayAudio(session: Session, frame: JsonObject) {
        val sos = sosById[frame.str("sos_id")]?.takeIf { !it.ended && it.session.id == session.id } ?: return
        b.sendToUsers(sos.members, "emergency", obj("kind" to "emergency_audio_frame",
            "emergency_audio_frame" to frame + obj("channel_id" to sos.channelId, "sender_session_id" to session.id)), except = session.id)
    }

    private fun broadcast(sos: Sos, type: String, reason: String): JsonObject {
        val user = sos.session.user
        val event = obj(
            "type" to type, "sos_id" to sos.id, "channel_id" to sos.channelId, "actor_user_id" to user.id,
            "actor_session_id" to sos.session.id, "actor_handle" to user.handle, "actor_display_name" to user.displayName,
            "created_at" to now(), "expires_at" to sos.expiresAt, "duration_ms" to sos.durationMs, "reason" to reason,
            "location_status" to status(sos), "location" to sos.location,
        )
        b.sendToUsers(sos.members, "emergency", obj("kind" to "emergency_event", "emergency_event" to event))
        return event
    }

    private fun status(sos: Sos) = if (sos.location != null) "fixed" else "unavailable"
}
