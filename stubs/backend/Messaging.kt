// Stands in for the app's backend: conversations, text, voice and location messages, the event
// sequence behind /sync/events and the live conversation events, and location reports.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class Messaging(b: StubBackend) : Area(b) {
    private class Conversation(val id: String, val kind: String, val title: String, val createdBy: String, val members: Map<String, String>) {
        val createdAt = now()
        val messages = mutableListOf<JsonObject>()
        var lastSequence = 0L
        var lastEventAt = ""
    }

    private class Voice(val conversationId: String, val mimeType: String, val bytes: ByteArray)

    private val conversations = mutableMapOf<String, Conversation>()
    private val voices = mutableMapOf<String, Voice>()

    /** Every conversation event with the users who may see it; [sequence] is the last one's. */
    private val events = mutableListOf<Pair<Set<String>, JsonObject>>()
    var sequence = 0L
        private set
    private val latestLocations = mutableMapOf<String, JsonObject>()
    private val locationStatuses = mutableMapOf<String, JsonObject>()

    override fun routes() {
        b.route("GET", "/api/v1/conversations") { call ->
            listEnvelope(conversations.values.filter { call.me.id in it.members }.sortedByDescending { it.lastSequence }.map(::conversationJson))
        }
        b.route("POST", "/api/v1/conversations/direct") { call ->
            val peer = b.user(call.body.str("peer_user_id"))
            if (peer.id == call.me.id) throw HttpError(422, "peer_is_self", "a direct conversation needs another user")
            obj("conversation" to conversationJson(conversations.getValue(directConversation(call.me.id, peer.id))))
        }
        b.route("GET", "/api/v1/conversations/{id}/messages") { call ->
            val limit = (call.query("limit")?.toIntOrNull() ?: 80).coerceIn(1, 500)
            listEnvelope(member(call).messages.takeLast(limit))
        }
        b.route("POST", "/api/v1/conversations/{id}/messages") { call ->
            val conversation = member(call)
            val text = call.body.str("text").trim()
            if (text.isEmpty()) throw HttpError(422, "message_text_required", "the message is empty")
            val posted = post(call, conversation, "text", obj("text" to text))
            val recallAfter = call.body.long("recall_after_seconds") ?: 0
            if (recallAfter > 0) b.schedule(recallAfter * 1000) { recall(conversation, posted.obj("message")!!.str("id"), call.me.id) }
            posted
        }
        b.route("POST", "/api/v1/conversations/{id}/voice-messages") { call ->
            val conversation = member(call)
            val parts = call.parts()
            val (fileName, type, bytes) = parts["file"] ?: throw HttpError(422, "voice_file_required", "no file part")
            if (bytes.isEmpty()) throw HttpError(422, "voice_file_empty", "the voice message is empty")
            val durationMs = parts["duration_ms"]?.third?.decodeToString()?.trim()?.toLongOrNull()?.coerceAtLeast(0) ?: 0
            val id = b.nextId("voice")
            val mimeType = type.ifBlank { "audio/mp4" }
            voices[id] = Voice(conversation.id, mimeType, bytes)
            post(call, conversation, "voice", obj("voice" to obj(
                "id" to id, "file_name" to fileName, "download_url" to "${b.baseUrl}/api/v1/voice-messages/$id/content",
                "mime_type" to mimeType, "size_bytes" to bytes.size, "duration_ms" to durationMs,
            )))
        }
        b.route("GET", "/api/v1/voice-messages/{id}/content") { call ->
            val voice = voices[call.params[0]]?.takeIf { call.me.id in conversations.getValue(it.conversationId).members }
                ?: throw HttpError(404, "voice_message_not_found", "no such voice message")
            MockResponse().setHeader("Content-Type", voice.mimeType).setBody(Buffer().write(voice.bytes))
        }
        b.route("POST", "/api/v1/conversations/{id}/location-messages") { call ->
            val conversation = member(call)
            val report = report(call.session!!, call.body.obj("location") ?: throw HttpError(422, "location_required", "no location"), "message")
            val asset = JsonObject(report.filterKeys { it in setOf("latitude", "longitude", "altitude_m", "accuracy_m", "provider", "captured_at") })
            post(call, conversation, "location", obj("location" to asset + obj(
                "report_id" to report.str("id"), "label" to call.body.str("label"), "address" to call.body.str("address"),
                "map_url" to "geo:${report.double("latitude")},${report.double("longitude")}",
            )))
        }
        b.route("GET", "/api/v1/sync/events") { call ->
            val after = call.query("after")?.toLongOrNull()?.coerceAtLeast(0) ?: 0
            val limit = (call.query("limit")?.toIntOrNull() ?: 200).coerceIn(1, 1000)
            val page = events.filter { (to, event) -> call.me.id in to && event.long("sequence")!! > after }.take(limit).map { it.second }
            obj("items" to page, "count" to page.size, "next_after" to (page.lastOrNull()?.long("sequence") ?: after))
        }

        b.route("GET", "/api/v1/locations/config") {
            obj(
                "enabled" to true, "client_type" to "web", "default_layer" to "vector",
                "report_min_interval_seconds" to 30, "report_max_age_seconds" to 86_400,
                "tile_layers" to listOf(obj("id" to "vector", "base" to "vec", "label" to "Vector")),
            )
        }
        b.route("POST", "/api/v1/locations/reports") { call ->
            obj("report" to report(call.session!!, call.body.obj("location") ?: throw HttpError(422, "location_required", "no location"), "report"))
        }
        b.route("POST", "/api/v1/locations/status") { call ->
            val status = call.body.obj("status") ?: throw HttpError(422, "status_required", "no status")
            if (status.str("status") !in setOf("no_permission", "provider_disabled", "searching", "unavailable", "stale", "fixed")) {
                throw HttpError(422, "invalid_location_status", "unknown status ${status.str("status")}")
            }
            val stored = status + owner(call.session!!) + obj("captured_at" to status.str("captured_at").ifEmpty { now() }, "received_at" to now())
            locationStatuses[call.me.id] = stored
            obj("status" to stored)
        }
        b.route("GET", "/api/v1/locations/latest") { call -> obj("location" to latest(call.me.id)) }
        b.route("GET", "/api/v1/locations/users/{userId}/latest") { call -> obj("location" to latest(b.user(call.params[0]).id)) }
    }

    /** The direct conversation of two users, made on first use. */
    fun directConversation(one: String, other: String): String =
        conversations.values.firstOrNull { it.kind == "direct" && it.members.keys == setOf(one, other) }?.id
            ?: createConversation("direct", "", one, listOf(one, other))

    fun createConversation(kind: String, title: String, createdBy: String, memberIds: List<String>): String {
        val conversation = Conversation(b.nextId("conv"), kind, title, createdBy, memberIds.associateWith { if (it == createdBy) "owner" else "member" })
        conversations[conversation.id] = conversation
        return conversation.id
    }

    fun lastContactAt(one: String, other: String): String? = conversations.values
        .firstOrNull { it.kind == "direct" && it.members.keys == setOf(one, other) }?.lastEventAt?.takeIf { it.isNotEmpty() }

    /** Stores a location fix as the user's latest report. */
    fun report(session: Session, fix: JsonObject, source: String): JsonObject {
        val latitude = fix.double("latitude")
        val longitude = fix.double("longitude")
        if (latitude == null || longitude == null || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            throw HttpError(422, "invalid_location", "latitude or longitude missing or out of range")
        }
        val received = now()
        val report = JsonObject(fix.filterKeys { it in FIX_KEYS }) + owner(session) + obj(
            "source" to source, "captured_at" to fix.str("captured_at").ifEmpty { received }, "received_at" to received,
            "trust_level" to if (fix.bool("is_mock_location", false)) "mock" else "device", "validation_code" to "accepted",
            "tenant_name" to b.tenant.str("name"), "updated_at" to received,
        )
        latestLocations[session.user.id] = report
        return report
    }

    private fun owner(session: Session) = obj(
        "id" to b.nextId("loc"), "tenant_id" to b.tenant.str("id"), "user_id" to session.user.id,
        "user_handle" to session.user.handle, "user_display_name" to session.user.displayName, "session_id" to session.id,
    )

    private fun latest(userId: String) = latestLocations[userId] ?: throw HttpError(404, "location_not_found", "no location reported yet")

    private fun member(call: Call) = conversations[call.params[0]]?.takeIf { call.me.id in it.members }
        ?: throw HttpError(404, "conversation_not_found", "no such conversation")

    private fun post(call: Call, conversation: Conversation, kind: String, content: JsonObject): JsonObject {
        val me = call.me
        val message = obj(
            "id" to b.nextId("msg"), "conversation_id" to conversation.id, "sender_user_id" to me.id, "sender_handle" to me.handle,
            "sender_display_name" to me.displayName, "kind" to kind, "created_at" to now(), "recalled" to false,
        ) + content
        conversation.messages += message
        return obj("message" to message, "event" to event(conversation, me.id, "message.created", obj("message_id" to message.str("id"), "message" to message)))
    }

    private fun recall(conversation: Conversation, messageId: String, actor: String) {
        val index = conversation.messages.indexOfFirst { it.str("id") == messageId }.takeIf { it >= 0 } ?: return
        val recalled = conversation.messages[index] + obj("recalled" to true, "recalled_at" to now(), "recall_reason" to "expired", "text" to "")
        conversation.messages[index] = recalled
        event(conversation, actor, "message.recalled", obj("message_id" to messageId, "message" to recalled))
    }

    /** Appends an event to the sequence and pushes it live to the members' realtime sockets. */
    private fun event(conversation: Conversation, actor: String, type: String, payload: JsonObject): JsonObject {
        sequence += 1
        val event = obj(
            "sequence" to sequence, "scope" to "conversation", "conversation_id" to conversation.id, "type" to type,
            "actor_user_id" to actor, "payload" to payload, "created_at" to now(),
        )
        events += conversation.members.keys to event
        conversation.lastSequence = sequence
        conversation.lastEventAt = event.str("created_at")
        b.sendToUsers(conversation.members.keys, "realtime", obj("kind" to "conversation_event", "current_sequence" to sequence, "event" to event))
        return event
    }

    private fun conversationJson(conversation: Conversation) = obj(
        "id" to conversation.id, "kind" to conversation.kind, "title" to conversation.title,
        "created_by_user_id" to conversation.createdBy, "created_at" to conversation.createdAt,
        "last_event_sequence" to conversation.lastSequence, "last_event_at" to conversation.lastEventAt,
        "last_message" to conversation.messages.lastOrNull(),
        "members" to conversation.members.map { (id, role) ->
            val user = b.user(id)
            obj("user_id" to id, "handle" to user.handle, "login_code" to user.loginCode, "display_name" to user.displayName,
                "role" to role, "joined_at" to conversation.createdAt)
        },
    )

    private companion object {
        val FIX_KEYS = setOf(
            "device_label", "app_version_name", "app_version_code", "provider", "latitude", "longitude", "altitude_m",
            "accuracy_m", "vertical_accuracy_m", "bearing_deg", "speed_mps", "is_mock_location",
        )
    }
}
