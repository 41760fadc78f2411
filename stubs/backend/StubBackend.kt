// Stands in for the app's backend, which can't be had here: a small in-process server on 127.0.0.1
// (OkHttp's MockWebServer) that serves the app's /api/v1 endpoints and its realtime, emergency and
// AI sockets from in-memory state, seeded with users and channels from stubs/backend/seed.json.
package stubs.backend

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MultipartReader
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

/**
 * Start with [StubBackend.start]; point the app at [baseUrl] and [websocketUrl]; [close] when done.
 * All state sits behind one lock; handlers run on MockWebServer's threads.
 */
class StubBackend private constructor(internal val dir: File) : Closeable {
    private val server = MockWebServer()
    internal val lock = Any()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-backend-timer").apply { isDaemon = true } }
    private val ids = AtomicLong()
    private val routes = mutableListOf<Route>()
    internal val seed: JsonObject = Json.parseToJsonElement(File(dir, "seed.json").readText()).jsonObject
    internal val tenant: JsonObject = seed.obj("tenant") ?: JsonObject(emptyMap())
    internal val users: Map<String, User> = seed["users"]!!.jsonArray.map { User(it.jsonObject) }.associateBy { it.id }
    internal val sessions = mutableMapOf<String, Session>() // by token, edge tokens included
    internal val sockets = mutableListOf<Socket>()

    lateinit var baseUrl: String
        private set
    lateinit var websocketUrl: String
        private set

    internal val accounts = Accounts(this)
    internal val messaging = Messaging(this)
    internal val ptt = Ptt(this)
    internal val calls = VoiceCalls(this)
    internal val emergency = Emergency(this)
    internal val ai = AiStandIn(this)
    internal val operations = Operations(this)

    /** Raised to make older clients get `app_version_unsupported` (HTTP 426). */
    @Volatile var minSupportedVersionCode: Int = operations.update.long("min_supported_version_code")?.toInt() ?: 0

    /** What the app uploaded: device diagnostics and PTT telemetry events, oldest first. */
    val diagnosticEvents: List<JsonObject> get() = synchronized(lock) { operations.diagnostics.toList() }
    val telemetryEvents: List<JsonObject> get() = synchronized(lock) { ptt.telemetry.toList() }

    /** Closes every open realtime socket (or only a user's) with 1001 "going away", as a server restart would. */
    fun dropRealtimeSockets(userId: String? = null) = synchronized(lock) {
        sockets.filter { it.kind == "realtime" && (userId == null || it.session.user.id == userId) }.forEach {
            sockets.remove(it)
            it.ws.close(1001, "stand-in dropped the connection")
            ptt.socketClosed(it.session)
        }
    }

    /** Ends every session: later calls with their tokens get 401 `session_expired`. */
    fun expireSessions() = synchronized(lock) { sessions.clear() }

    override fun close() {
        timer.shutdownNow()
        runCatching { server.shutdown() }
    }

    private fun begin() {
        listOf(accounts, messaging, ptt, calls, emergency, ai, operations).forEach { it.routes() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                handle(request)
            } catch (error: HttpError) {
                error.response()
            } catch (error: Exception) {
                HttpError(500, "internal_error", error.toString()).response()
            }
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING // one log line a request otherwise
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
        websocketUrl = "ws://127.0.0.1:${server.port}/ws/connect"
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw HttpError(400, "bad_request", "no request URL")
        val path = url.encodedPath
        val socketKind = when (path) {
            "/ws/connect", EDGE_WS_PATH -> "realtime"
            "/ws/emergency" -> "emergency"
            AiStandIn.VOICE_PATH, AiStandIn.PUSH_TO_TALK_PATH -> "ai:$path"
            else -> null
        }
        if (socketKind != null) {
            val session = synchronized(lock) { authenticate(request) }
                ?: throw HttpError(401, "session_expired", "sign in again")
            checkVersion(request)
            return MockResponse().withWebSocketUpgrade(Listener(session, socketKind))
        }
        for (route in routes) {
            if (route.method != request.method) continue
            val match = route.pattern.matchEntire(path) ?: continue
            return synchronized(lock) {
                val session = authenticate(request)
                if (route.auth && session == null) throw HttpError(401, "session_expired", "sign in again")
                if (route.versionGate) checkVersion(request)
                when (val result = route.handle(Call(request, match.groupValues.drop(1), session))) {
                    is MockResponse -> result
                    else -> MockResponse().setHeader("Content-Type", "application/json").setBody(obj("data" to result).toString())
                }
            }
        }
        throw HttpError(404, "not_found", "no route for ${request.method} $path")
    }

    /** Registers a route; `{x}` in the path matches one segment, handed to the handler in order. */
    internal fun route(method: String, path: String, auth: Boolean = true, versionGate: Boolean = true, handle: (Call) -> Any) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), auth, versionGate, handle)
    }

    private fun authenticate(request: RecordedRequest): Session? {
        val url = request.requestUrl!!
        return listOfNotNull(request.getHeader("Authorization")?.removePrefix("Bearer")?.trim(), url.queryParameter("access_token"))
            .firstNotNullOfOrNull { sessions[it] }
    }

    private fun checkVersion(request: RecordedRequest) {
        val code = request.getHeader("X-Anetcall-Version-Code")?.toIntOrNull() ?: return
        if (code < minSupportedVersionCode) {
            throw HttpError(426, "app_version_unsupported", "this app version is no longer supported",
                obj("update" to operations.manifest(code, request.getHeader("X-Anetcall-Version-Name").orEmpty())))
        }
    }

    internal fun newSession(user: User): Session {
        val session = Session(nextId("sess"), "tok-" + UUID.randomUUID(), user, later(30L * 24 * 3600 * 1000))
        sessions[session.token] = session
        return session
    }

    internal fun nextId(prefix: String) = "$prefix-${ids.incrementAndGet()}"

    internal fun user(id: String, code: String = "user_not_found"): User =
        users[id] ?: throw HttpError(404, code, "no user $id")

    internal fun online(userId: String) = sockets.any { it.kind == "realtime" && it.session.user.id == userId }

    internal fun sendToUsers(userIds: Collection<String>, kind: String, message: JsonObject, except: String? = null) {
        val text = message.toString()
        sockets.filter { it.kind == kind && it.session.user.id in userIds && it.session.id != except }.forEach { it.ws.send(text) }
    }

    internal fun sendToSession(sessionId: String, kind: String, message: JsonObject) {
        val text = message.toString()
        sockets.filter { it.kind == kind && it.session.id == sessionId }.forEach { it.ws.send(text) }
    }

    /** Runs [task] under the lock after [delayMs]. */
    internal fun schedule(delayMs: Long, task: () -> Unit) {
        timer.schedule({ synchronized(lock) { runCatching(task) } }, delayMs, TimeUnit.MILLISECONDS)
    }

    private inner class Listener(private val session: Session, private val kind: String) : WebSocketListener() {
        private var socket: Socket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = guarded {
            val opened = Socket(webSocket, session, kind.substringBefore(':'))
            socket = opened
            sockets += opened
            when (opened.kind) {
                "realtime" -> {
                    webSocket.send(obj("kind" to "ready", "current_sequence" to messaging.sequence).toString())
                    ptt.socketOpened(session)
                }
                "emergency" -> webSocket.send(obj("kind" to "emergency_ready").toString())
                "ai" -> ai.opened(opened, kind.substringAfter(':'))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = guarded {
            val current = socket ?: return@guarded
            if (current.kind == "ai") return@guarded ai.control(current, text)
            val message = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@guarded
            when (message.str("kind")) {
                "ptt_command" -> message.obj("ptt_command")?.let { ptt.command(current, it) }
                "ptt_audio_frame" -> message.obj("ptt_audio_frame")?.let { ptt.relayAudio(session, it) }
                "emergency_audio_frame" -> message.obj("emergency_audio_frame")?.let { emergency.relayAudio(session, it) }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = guarded {
            socket?.takeIf { it.kind == "ai" }?.let { ai.audio(it, bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()

        private fun closed() = guarded {
            val gone = socket ?: return@guarded
            if (!sockets.remove(gone)) return@guarded
            if (gone.kind == "realtime") ptt.socketClosed(session)
            if (gone.kind == "ai") ai.closed(gone)
        }

        private fun guarded(block: () -> Unit) {
            synchronized(lock) { runCatching(block).onFailure { System.err.println("stub backend socket: $it") } }
        }
    }

    companion object {
        const val EDGE_WS_PATH = "/edge/ws/connect"

        /** Starts the stand-in on a free port; [dir] holds seed.json and the update package. */
        @JvmStatic
        @JvmOverloads
        fun start(dir: File = File("stubs/backend").absoluteFile): StubBackend =
            StubBackend(dir).apply { begin() }
    }
}

internal class User(seed: JsonObject) {
    val id = seed.str("id")
    val email = seed.str("email")
    val password = seed.str("password")
    val handle = seed.str("handle")
    val loginCode = seed.str("login_code")
    var displayName = seed.str("display_name")
    val featureKeys = seed["feature_keys"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    var contactNameMode = "remark"
    var preferenceUpdatedAt = ""
}

internal class Session(val id: String, val token: String, val user: User, val expiresAt: String)

internal class Socket(val ws: WebSocket, val session: Session, val kind: String)

/** One area of the API: its state and the routes it registers. */
internal abstract class Area(val b: StubBackend) {
    abstract fun routes()
}

internal class Route(val method: String, val pattern: Regex, val auth: Boolean, val versionGate: Boolean, val handle: (Call) -> Any)

/** One request to a route: its path parameters, its session and its body. */
internal class Call(val request: RecordedRequest, val params: List<String>, val session: Session?) {
    val me: User get() = session!!.user
    val bytes: ByteArray by lazy { request.body.readByteArray() }
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }
            .getOrElse { throw HttpError(400, "invalid_json", "request body is not a JSON object") }
    }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** The multipart parts by form name: (file name, content type, bytes). */
    fun parts(): Map<String, Triple<String, String, ByteArray>> {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw HttpError(400, "multipart_required", "expected a multipart body")
        val parts = mutableMapOf<String, Triple<String, String, ByteArray>>()
        MultipartReader(Buffer().write(bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                parts[name] = Triple(fileName, part.headers["Content-Type"].orEmpty(), part.body.readByteArray())
            }
        }
        return parts
    }
}

/** An error reply in the app's shape: `{"error":{"code","message"},"data"?}`. */
internal class HttpError(val status: Int, val code: String, message: String, val data: JsonObject? = null) : Exception(message) {
    fun response(): MockResponse = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
        .setBody(obj("error" to obj("code" to code, "message" to message.orEmpty()), "data" to data).toString())
}

/** A list in the app's list envelope. */
internal fun listEnvelope(items: List<Any?>): JsonObject = obj("items" to items, "count" to items.size)

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

internal fun later(ms: Long): String = Instant.now().plusMillis(ms).truncatedTo(ChronoUnit.MILLIS).toString()

internal fun isPast(time: String) = time.isNotEmpty() && Instant.parse(time).isBefore(Instant.now())

/** Builds a JSON object; null values are left out, as the app's own encoder does. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("not JSON: $value")
}

internal fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

internal fun JsonObject.str(key: String): String = prim(key)?.content.orEmpty()

internal fun JsonObject.long(key: String): Long? = prim(key)?.longOrNull

internal fun JsonObject.double(key: String): Double? = prim(key)?.doubleOrNull

internal fun JsonObject.bool(key: String, default: Boolean): Boolean = prim(key)?.booleanOrNull ?: default

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** This object with [extra] entries added or replaced. */
internal operator fun JsonObject.plus(extra: JsonObject): JsonObject = JsonObject(this + extra.toMap())
