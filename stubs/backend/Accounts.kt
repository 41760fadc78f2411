// Stands in for the app's backend: sign-in and sessions, the profile, preferences and contacts.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class Accounts(b: StubBackend) : Area(b) {
    private class Contact(val alias: String, val favorite: Boolean, val pinned: Boolean)

    /** Personal contacts by (owner, contact) user ids. */
    private val contacts = mutableMapOf<Pair<String, String>, Contact>()

    init {
        b.seed["contacts"]?.jsonArray?.map { it.jsonObject }?.forEach {
            contacts[it.str("owner") to it.str("user")] = Contact(it.str("alias"), it.bool("favorite", false), it.bool("pinned", false))
        }
    }

    override fun routes() {
        b.route("POST", "/api/v1/auth/login", auth = false) { call ->
            val body = call.body
            val identifier = listOf(body.str("email"), body.str("login_code"), body.str("identifier")).map { it.trim() }.firstOrNull { it.isNotEmpty() }
            val user = b.users.values.firstOrNull {
                identifier != null && (it.email.equals(identifier, true) || it.loginCode == identifier || it.handle.equals(identifier, true))
            }
            if (user == null || user.password != body.str("password")) throw HttpError(401, "invalid_credentials", "wrong account or password")
            val session = b.newSession(user)
            obj(
                "token" to session.token,
                "session" to obj("id" to session.id, "expires_at" to session.expiresAt),
                "principal" to principal(session),
                "runtime_assignment" to b.operations.assignment(session),
            )
        }
        b.route("GET", "/api/v1/me") { principal(it.session!!) }
        b.route("POST", "/api/v1/me/display-name") { call ->
            val name = call.body.str("display_name").trim()
            if (name.isEmpty()) throw HttpError(422, "display_name_required", "the display name is empty")
            call.me.displayName = name
            obj("user" to userJson(call.me), "principal" to principal(call.session!!))
        }
        b.route("GET", "/api/v1/me/preferences") { obj("preferences" to preferences(it.me)) }
        b.route("POST", "/api/v1/me/preferences") { call ->
            val key = call.body.str("key")
            val value = call.body.str("value")
            if (key != "contact_name_display_mode" || value !in setOf("remark", "display_name")) {
                throw HttpError(422, "invalid_preference", "unknown preference $key=$value")
            }
            call.me.contactNameMode = value
            call.me.preferenceUpdatedAt = now()
            obj("preference" to obj("key" to key, "value" to value, "updated_at" to call.me.preferenceUpdatedAt), "preferences" to preferences(call.me))
        }
        b.route("GET", "/api/v1/contacts") { call ->
            // No query: the viewer's contacts. A query searches the tenant's directory.
            val query = call.query("query").orEmpty().trim().lowercase()
            val found = b.users.values.filter { it.id != call.me.id }
                .map { it to reasons(call.me, it) }
                .filter { (user, reasons) ->
                    if (query.isEmpty()) reasons.isNotEmpty()
                    else listOf(user.displayName, user.handle, user.loginCode, user.email, contacts[call.me.id to user.id]?.alias.orEmpty())
                        .any { query in it.lowercase() }
                }
                .map { (user, reasons) -> contactJson(call.me, user, reasons.ifEmpty { listOf("directory") }) }
                .sortedWith(compareBy({ !it.bool("pinned", false) }, { !it.bool("favorite", false) }, { it.str("display_name").lowercase() }))
            listEnvelope(found.take(call.query("limit")?.toIntOrNull() ?: 80))
        }
        b.route("POST", "/api/v1/contacts/{userId}") { call ->
            val user = b.user(call.params[0])
            if (user.id == call.me.id) throw HttpError(422, "contact_self", "you can't add yourself as a contact")
            contacts[call.me.id to user.id] = Contact(call.body.str("alias").trim(), call.body.bool("favorite", false), call.body.bool("pinned", false))
            obj("contact" to contactJson(call.me, user, reasons(call.me, user)))
        }
        b.route("DELETE", "/api/v1/contacts/{userId}") { call -> obj("deleted" to (contacts.remove(call.me.id to call.params[0]) != null)) }
    }

    private fun reasons(viewer: User, user: User) = listOfNotNull(
        "personal_contact".takeIf { (viewer.id to user.id) in contacts },
        "channel_member".takeIf { b.ptt.shareChannel(viewer.id, user.id) },
    )

    private fun contactJson(viewer: User, user: User, reasons: List<String>): JsonObject {
        val contact = contacts[viewer.id to user.id]
        return obj(
            "user_id" to user.id, "handle" to user.handle, "login_code" to user.loginCode, "display_name" to user.displayName,
            "alias" to contact?.alias.orEmpty(), "favorite" to (contact?.favorite ?: false), "pinned" to (contact?.pinned ?: false),
            "last_contacted_at" to b.messaging.lastContactAt(viewer.id, user.id),
            "visibility_reasons" to reasons, "can_message" to true, "can_ptt_direct" to true,
            "can_voice_call" to ("voice_call" in viewer.featureKeys && "voice_call" in user.featureKeys),
            "active_session_count" to b.sockets.filter { it.kind == "realtime" && it.session.user == user }.map { it.session.id }.distinct().size,
        )
    }

    fun principal(session: Session) = obj(
        "session_id" to session.id, "actor_type" to "user", "actor_id" to session.user.id, "email" to session.user.email,
        "login_code" to session.user.loginCode, "display_name" to session.user.displayName,
        "feature_keys" to session.user.featureKeys, "expires_at" to session.expiresAt,
    )

    private fun userJson(user: User) = obj(
        "id" to user.id, "tenant_id" to b.tenant.str("id"), "email" to user.email, "handle" to user.handle,
        "login_code" to user.loginCode, "display_name" to user.displayName, "status" to "active",
    )

    private fun preferences(user: User) = obj("contact_name_display_mode" to user.contactNameMode)
}
