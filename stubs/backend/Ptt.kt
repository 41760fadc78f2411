// Stands in for the app's backend: PTT channels, membership and receive state, presence and
// heartbeats, the floor (granted or refused by who holds it) with its events, the relay of audio
// frames to the other sessions of a channel, and PTT telemetry.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class Ptt(b: StubBackend) : Area(b) {
    private class Channel(
        val id: String, val slug: String, val name: String, val mode: String, val unit: String?,
        val conversationId: String, val members: Map<String, String>,
    ) {
        val createdAt = now()
    }

    private class Presence(val session: Session, val joinedAt: String) {
        var lastHeartbeatAt = joinedAt
    }

    private class Floor(val session: Session, val leaseVersion: Long, val attemptId: String, val burstId: String) {
        val grantedAt = now()
        val expiresAt = later(FLOOR_LEASE_MS)
    }

    private val channels = linkedMapOf<String, Channel>()
    private val presence = mutableMapOf<String, MutableMap<String, Presence>>() // channel -> session id -> presence
    private val floors = mutableMapOf<String, Floor>()
    private val receiveOff = mutableSetOf<Pair<String, String>>() // (user, channel)
    private val current = mutableMapOf<String, String>() // user -> channel
    private var leases = 0L
    val telemetry = mutableListOf<JsonObject>()

    init {
        b.seed["channels"]?.jsonArray?.map { it.jsonObject }?.forEach { seed ->
            val members = seed.obj("members")!!.mapValues { (it.value as JsonPrimitive).content }
            val conversation = b.messaging.createConversation("group", seed.str("name"), members.keys.first(), members.keys.toList())
            channels[seed.str("id")] = Channel(seed.str("id"), seed.str("slug"), seed.str("name"), "group",
                seed.str("organization_unit_name").ifEmpty { null }, conversation, members)
        }
    }

    override fun routes() {
        val base = "/api/v1/ptt/channels"
        b.route("GET", base) { call -> listEnvelope(channels.values.filter { call.me.id in it.members }.map { channelJson(it, call.me) }) }
        b.route("POST", "$base/direct") { call ->
            val peer = b.user(call.body.str("peer_user_id"))
            if (peer.id == call.me.id) throw HttpError(422, "peer_is_self", "direct PTT needs another user")
            val members = setOf(call.me.id, peer.id)
            val channel = channels.values.firstOrNull { it.mode == "direct" && it.members.keys == members }
                ?: Channel(b.nextId("ch-direct"), "direct-${call.me.handle}-${peer.handle}", "", "direct", null,
                    b.messaging.directConversation(call.me.id, peer.id), members.associateWith { "member" }).also { channels[it.id] = it }
            obj("state" to stateJson(channel, call.me))
        }
        b.route("POST", "$base/heartbeat") { call ->
            // The batched minimal heartbeat: the channels named in the body, else every joined one.
            val named = (call.body["channel_ids"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
            val ids = named.ifEmpty { presence.filterValues { call.session!!.id in it }.keys.toList() }
            val results = ids.distinct().map { id ->
                runCatching { heartbeat(call.session!!, id) }
                    .fold({ obj("channel_id" to id, "ok" to true) }, { obj("channel_id" to id, "ok" to false, "code" to (it as? HttpError)?.code, "message" to it.message) })
            }
            obj("ok" to true, "results" to results)
        }
        b.route("POST", "$base/{id}/join") { call -> commandResponse(join(call.session!!, channel(call))) }
        b.route("POST", "$base/{id}/leave") { call -> commandResponse(leave(call.session!!, channel(call))) }
        b.route("GET", "$base/{id}/state") { call -> obj("state" to stateJson(channel(call), call.me)) }
        b.route("GET", "$base/{id}/media-config") { call -> obj("channel_id" to channel(call).id, "ice_servers" to emptyList<Any>()) }
        b.route("POST", "$base/{id}/floor/request") { call ->
            commandResponse(requestFloor(call.session!!, channel(call), call.request.getHeader("X-PTT-Attempt-ID")))
        }
        b.route("POST", "$base/{id}/floor/release") { call -> commandResponse(releaseFloor(call.session!!, channel(call))) }
        b.route("POST", "$base/{id}/heartbeat") { call ->
            val channel = channel(call)
            heartbeat(call.session!!, channel.id)
            if (call.query("response") == "minimal") obj("ok" to true) else obj("state" to stateJson(channel, call.me))
        }
        b.route("POST", "$base/{id}/receive") { call ->
            val channel = channel(call)
            val enabled = call.body.prim("receive_enabled")?.content?.toBooleanStrictOrNull()
                ?: throw HttpError(422, "receive_enabled_required", "receive_enabled is missing")
            if (enabled) receiveOff -= call.me.id to channel.id else receiveOff += call.me.id to channel.id
            obj("state" to stateJson(channel, call.me))
        }
        b.route("POST", "$base/{id}/current") { call ->
            val channel = channel(call)
            current[call.me.id] = channel.id
            presenceIn(call.session!!, channel)
            obj("channel" to channelJson(channel, call.me))
        }
        b.route("POST", "/api/v1/ptt/telemetry/events") { call ->
            telemetry += call.body + obj("received_at" to now(), "user_id" to call.me.id)
            obj("accepted" to true, "attempt_id" to call.body.str("attempt_id").ifEmpty { null })
        }
    }

    /** The user ids of a channel that [user] is a member of. */
    fun membersOf(user: User, channelId: String): Set<String> = channelFor(user, channelId).members.keys

    fun shareChannel(one: String, other: String) = channels.values.any { one in it.members && other in it.members }

    /** A realtime socket opened: the session is present in its user's current channel. */
    fun socketOpened(session: Session) {
        current[session.user.id]?.let { channels[it] }?.let { presenceIn(session, it) }
    }

    /** A realtime socket went away: with no other socket left, the session's floors are released. */
    fun socketClosed(session: Session) {
        if (b.sockets.any { it.kind == "realtime" && it.session.id == session.id }) return
        floors.filterValues { it.session.id == session.id }.keys.forEach { id ->
            floors.remove(id)
            broadcast("ptt.floor.released", channels.getValue(id), session, "owner_disconnected", toActor = true)
        }
    }

    /** A `ptt_command` from a realtime socket; answered on that socket with its request_id. */
    fun command(socket: Socket, command: JsonObject) {
        val action = command.str("action")
        val result = try {
            val channel = channelFor(socket.session.user, command.str("channel_id"))
            val event = when {
                "release" in action -> releaseFloor(socket.session, channel)
                "leave" in action -> leave(socket.session, channel)
                "join" in action -> join(socket.session, channel)
                "request" in action || "floor" in action -> requestFloor(socket.session, channel, command.str("attempt_id").ifEmpty { null })
                else -> throw HttpError(422, "unsupported_action", "unknown PTT action $action")
            }
            val state = event.obj("state")!!
            obj("success" to true, "floor" to state["floor"], "state" to state, "event" to event)
        } catch (error: HttpError) {
            obj("success" to false, "code" to error.code, "message" to error.message)
        }
        val reply = obj("request_id" to command.str("request_id"), "action" to action) + result
        socket.ws.send(obj("kind" to "ptt_command_result", "ptt_command_result" to reply).toString())
    }

    /** Relays a frame from the floor owner to the channel's other sessions that receive; never back to the sender. */
    fun relayAudio(session: Session, frame: JsonObject) {
        val channel = channels[frame.str("channel_id")] ?: return
        val floor = floors[channel.id]?.takeIf { it.session.id == session.id } ?: return
        val out = obj("kind" to "ptt_audio_frame", "ptt_audio_frame" to frame + obj(
            "sender_session_id" to session.id, "burst_id" to frame.str("burst_id").ifEmpty { floor.burstId },
        ))
        val present = presence[channel.id].orEmpty().values.map { it.session }
        val direct = if (channel.mode == "direct") b.sockets.filter { it.kind == "realtime" && it.session.user.id in channel.members }.map { it.session } else emptyList()
        (present + direct).distinctBy { it.id }
            .filter { it.id != session.id && (it.user.id to channel.id) !in receiveOff }
            .forEach { b.sendToSession(it.id, "realtime", out) }
    }

    private fun join(session: Session, channel: Channel): JsonObject {
        presenceIn(session, channel)
        return broadcast("ptt.session.joined", channel, session)
    }

    private fun leave(session: Session, channel: Channel): JsonObject {
        if (floors[channel.id]?.session?.id == session.id) floors.remove(channel.id)
        presence[channel.id]?.remove(session.id)
        return broadcast("ptt.session.left", channel, session)
    }

    private fun requestFloor(session: Session, channel: Channel, attemptId: String?): JsonObject {
        val held = floors[channel.id]
        if (held != null && held.session.id != session.id) {
            throw HttpError(409, "ptt_floor_busy", "${held.session.user.displayName} is talking")
        }
        presenceIn(session, channel)
        leases += 1
        val floor = Floor(session, leases, attemptId.orEmpty(), b.nextId("burst"))
        floors[channel.id] = floor
        b.schedule(FLOOR_LEASE_MS) {
            if (floors[channel.id] === floor) {
                floors.remove(channel.id)
                broadcast("ptt.floor.released", channel, session, "expired", toActor = true)
            }
        }
        return broadcast("ptt.floor.granted", channel, session)
    }

    /** Frees the floor if [session] holds it; otherwise answers with the unchanged state. */
    private fun releaseFloor(session: Session, channel: Channel): JsonObject {
        if (floors[channel.id]?.session?.id != session.id) return event("ptt.floor.released", channel, session, "not_owner", session.user)
        floors.remove(channel.id)
        return broadcast("ptt.floor.released", channel, session)
    }

    private fun heartbeat(session: Session, channelId: String) {
        val entry = presence[channelId]?.get(session.id)
            ?: throw HttpError(409, "ptt_channel_not_joined", "this session has not joined channel $channelId")
        entry.lastHeartbeatAt = now()
    }

    private fun presenceIn(session: Session, channel: Channel) {
        presence.getOrPut(channel.id) { mutableMapOf() }.getOrPut(session.id) { Presence(session, now()) }
    }

    /** Sends a ptt_event to the members' other sessions (each with its own view) and returns the actor's. */
    private fun broadcast(type: String, channel: Channel, actor: Session, reason: String = "", toActor: Boolean = false): JsonObject {
        b.sockets.filter { it.kind == "realtime" && it.session.user.id in channel.members && (toActor || it.session.id != actor.id) }
            .forEach { it.ws.send(obj("kind" to "ptt_event", "ptt_event" to event(type, channel, actor, reason, it.session.user)).toString()) }
        return event(type, channel, actor, reason, actor.user)
    }

    private fun event(type: String, channel: Channel, actor: Session, reason: String, viewer: User) = obj(
        "type" to type, "channel_id" to channel.id, "actor_user_id" to actor.user.id, "session_id" to actor.id,
        "reason" to reason, "created_at" to now(), "state" to stateJson(channel, viewer),
    )

    private fun commandResponse(event: JsonObject) = obj("state" to event["state"], "event" to event)

    private fun channel(call: Call) = channelFor(call.me, call.params[0])

    private fun channelFor(user: User, id: String): Channel {
        val channel = channels[id] ?: throw HttpError(404, "ptt_channel_not_found", "no channel $id")
        if (user.id !in channel.members) throw HttpError(403, "ptt_channel_forbidden", "not a member of channel $id")
        return channel
    }

    private fun channelJson(channel: Channel, viewer: User) = obj(
        "id" to channel.id, "slug" to channel.slug,
        "name" to channel.name.ifEmpty { channel.members.keys.filter { it != viewer.id }.joinToString { b.user(it).displayName } },
        "channel_mode" to channel.mode, "status" to "active", "linked_conversation_id" to channel.conversationId,
        "organization_unit_name" to channel.unit, "my_role" to (channel.members[viewer.id] ?: "member"),
        "receive_enabled" to ((viewer.id to channel.id) !in receiveOff), "member_count" to channel.members.size,
        "current_selected" to (current[viewer.id] == channel.id),
    )

    private fun stateJson(channel: Channel, viewer: User): JsonObject {
        val sessions = presence[channel.id].orEmpty().values.map { p ->
            val connected = b.sockets.any { it.kind == "realtime" && it.session.id == p.session.id }
            obj(
                "session_id" to p.session.id, "user_id" to p.session.user.id, "handle" to p.session.user.handle,
                "login_code" to p.session.user.loginCode, "display_name" to p.session.user.displayName,
                "state" to if (connected) "joined" else "disconnected", "joined_at" to p.joinedAt, "last_heartbeat_at" to p.lastHeartbeatAt,
            )
        }
        val floor = floors[channel.id]?.let { f ->
            obj(
                "owner_user_id" to f.session.user.id, "owner_session_id" to f.session.id, "owner_handle" to f.session.user.handle,
                "owner_login_code" to f.session.user.loginCode, "owner_display_name" to f.session.user.displayName,
                "priority_rank" to 0, "lease_version" to f.leaseVersion, "attempt_id" to f.attemptId, "burst_id" to f.burstId,
                "granted_at" to f.grantedAt, "expires_at" to f.expiresAt,
            )
        }
        return obj(
            "channel" to channelJson(channel, viewer),
            "members" to channel.members.map { (id, role) ->
                val user = b.user(id)
                obj("user_id" to id, "handle" to user.handle, "display_name" to user.displayName, "role" to role, "joined_at" to channel.createdAt)
            },
            "active_sessions" to sessions, "online_count" to sessions.count { it.str("state") == "joined" }, "floor" to floor,
        )
    }

    private companion object {
        const val FLOOR_LEASE_MS = 60_000L
    }
}
