package com.mellenor.realtimeptt

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import stubs.backend.StubBackend
import stubs.backend.obj
import stubs.backend.str

/** Another user's client of the stand-in: signs in over REST, makes bearer calls and, once [online], hears its realtime socket. */
internal class StandInClient(private val backend: StubBackend, email: String, password: String) : AutoCloseable {
    private val http = OkHttpClient()
    private var token = ""
    val sessionId: String
    /** What the realtime socket brought, oldest first. */
    val messages = CopyOnWriteArrayList<JsonObject>()
    var socket: WebSocket? = null
        private set

    init {
        val login = post("/api/v1/auth/login", """{"email":"$email","password":"$password","device_name":"peer"}""")
        token = login.str("token")
        sessionId = login.obj("session")!!.str("id")
    }

    /** The answer's data, or null when the stand-in refused the call. */
    fun call(method: String, path: String, body: String? = null): JsonObject? {
        val request = Request.Builder().url(backend.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { response ->
            if (response.isSuccessful) Json.parseToJsonElement(response.body!!.string()).jsonObject.obj("data") else null
        }
    }

    fun post(path: String, body: String = "{}"): JsonObject = call("POST", path, body)!!

    fun get(path: String): JsonObject = call("GET", path)!!

    /** Opens the realtime socket and waits for its ready. */
    fun online(): StandInClient {
        socket = http.newWebSocket(Request.Builder().url("${backend.websocketUrl}?access_token=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages += Json.parseToJsonElement(text).jsonObject
            }
        })
        await("$sessionId online", { messages.any { it.str("kind") == "ready" } }) { it }
        return this
    }

    override fun close() {
        socket?.close(1000, null)
    }
}
