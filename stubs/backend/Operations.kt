// Stands in for the app's backend: runtime assignments naming this server's edge socket and the
// ticket exchange for it, device diagnostics, and the Android update manifest with the package it
// describes (its size and SHA-256 read from the package file served).
package stubs.backend

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class Operations(b: StubBackend) : Area(b) {
    private class Assignment(val id: String, val session: Session, val ticket: String) {
        var generation = 1L
    }

    private val assignments = mutableMapOf<String, Assignment>()
    val diagnostics = mutableListOf<JsonObject>()
    val update: JsonObject = b.seed.obj("update") ?: JsonObject(emptyMap())

    override fun routes() {
        b.route("POST", "/api/v1/runtime-assignment/refresh") { call ->
            val current = assignments[call.body.str("assignment_id")]?.takeIf { it.session == call.session }
                ?: throw HttpError(404, "runtime_assignment_not_found", "no such assignment")
            current.generation += 1
            assignmentJson(current)
        }
        b.route("POST", "/api/v1/runtime-assignment/reacquire") { call -> assignment(call.session!!) }
        b.route("POST", "/api/v1/runtime-assignment/session-exchange", auth = false) { call ->
            val assignment = assignments.values.firstOrNull { it.ticket == call.body.str("ticket") }
                ?.takeIf { b.sessions[it.session.token] == it.session }
                ?: throw HttpError(401, "runtime_ticket_invalid", "unknown or expired ticket")
            val token = "edge-" + UUID.randomUUID()
            b.sessions[token] = assignment.session
            obj(
                "schema_version" to 1, "edge_session_token" to token,
                "edge_session" to obj("id" to b.nextId("edge-session"), "node_id" to NODE_ID, "session_id" to assignment.session.id,
                    "client_instance_id" to call.body.str("client_instance_id"), "expires_at" to assignment.session.expiresAt),
            )
        }
        b.route("POST", "/api/v1/device-diagnostics/events") { call ->
            val events = (call.body["events"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            events.forEach { diagnostics += it + obj("user_id" to call.me.id, "received_at" to now()) }
            obj("accepted" to events.size)
        }
        b.route("GET", "/api/v1/device-diagnostics/control") { obj("force_upload" to false, "source" to "none") }
        b.route("GET", "/api/v1/app-updates/android/manifest", auth = false, versionGate = false) { call ->
            manifest(call.query("version_code")?.toIntOrNull() ?: 0, call.query("version_name").orEmpty())
        }
        b.route("GET", "/api/v1/app-updates/android/packages/{name}", versionGate = false) { call ->
            if (call.params[0] != update.str("file_name")) throw HttpError(404, "update_package_not_found", "no such package")
            MockResponse().setHeader("Content-Type", CONTENT_TYPE).setBody(Buffer().write(packageFile().readBytes()))
        }
    }

    /** A new assignment for [session], its one endpoint being this server's edge socket. */
    fun assignment(session: Session): JsonObject {
        val assignment = Assignment(b.nextId("assignment"), session, "ticket-" + UUID.randomUUID())
        assignments[assignment.id] = assignment
        return assignmentJson(assignment)
    }

    private fun assignmentJson(assignment: Assignment) = obj(
        "schema_version" to 1, "assignment_id" to assignment.id, "generation" to assignment.generation, "issued_at" to now(),
        "refresh_after" to later(10 * 60_000), "connect_until" to later(60 * 60_000), "continue_until" to later(2 * 60 * 60_000),
        "endpoints" to listOf(obj(
            "node_id" to NODE_ID, "region" to "local", "priority" to 1,
            "realtime_wss_url" to b.websocketUrl.removeSuffix("/ws/connect") + StubBackend.EDGE_WS_PATH,
            "session_exchange_url" to "${b.baseUrl}/api/v1/runtime-assignment/session-exchange", "ticket" to assignment.ticket,
        )),
    )

    /** The update manifest for a client at [current]; the package is described from the file served. */
    fun manifest(current: Int, currentName: String): JsonObject {
        val latest = update.long("latest_version_code")?.toInt() ?: 0
        val available = latest > current
        val bytes = packageFile().readBytes()
        return obj(
            "update_available" to available, "reason" to if (available) "newer_version_available" else "up_to_date",
            "variant_id" to "stable", "targeted" to false, "channel" to "stable",
            "current_version_code" to current, "current_version_name" to currentName,
            "latest_version_code" to latest, "latest_version_name" to update.str("latest_version_name"),
            "min_supported_version_code" to b.minSupportedVersionCode, "force_update" to (current < b.minSupportedVersionCode),
            "release_notes" to update.str("release_notes"), "published_at" to update.str("published_at"),
            "package" to if (!available) null else obj(
                "file_name" to update.str("file_name"),
                "download_url" to "${b.baseUrl}/api/v1/app-updates/android/packages/${update.str("file_name")}",
                "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
                "size_bytes" to bytes.size, "content_type" to CONTENT_TYPE,
            ),
        )
    }

    private fun packageFile() = File(b.dir, update.str("package_file"))

    private companion object {
        const val NODE_ID = "edge-local"
        const val CONTENT_TYPE = "application/vnd.android.package-archive"
    }
}
