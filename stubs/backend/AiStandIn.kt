// Stands in for the app's AI service, which can't be had here: chat replies are made from the
// user's own message, and the realtime socket answers the Opus packets it received with the same
// packets as an Ogg Opus stream (on "finish", or every second in the realtime voice mode); a
// push-to-talk turn's socket closes after its reply.
package stubs.backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class AiStandIn(b: StubBackend) : Area(b) {
    private val chatSessions = mutableMapOf<String, String>() // user -> AI session id
    private val received = mutableMapOf<Socket, MutableList<ByteArray>>()
    private val modes = mutableMapOf<Socket, String>()

    override fun routes() {
        b.route("GET", "/api/v1/ai/capabilities") { call ->
            val on = "ai_assistant" in call.me.featureKeys
            obj(
                "tenant_id" to b.tenant.str("id"), "tenant_enabled" to true, "provider_configured" to true,
                "assistant_enabled" to on, "assistant_provider_configured" to true, "assistant_provider_name" to "stand-in",
                "assistant_provider_type" to "echo", "assistant_model_name" to "echo",
                "terminal_ai_mode_enabled" to (on && "ai_terminal_mode" in call.me.featureKeys),
                "ai_push_to_talk_enabled" to on, "realtime_voice_enabled" to on, "realtime_voice_provider_configured" to true,
                "realtime_voice_provider_name" to "stand-in", "realtime_voice_provider_type" to "echo", "realtime_voice_model_name" to "echo",
                "platform_control_enabled" to false,
                "realtime_voice_contract" to contract(VOICE_PATH, "realtime"),
                "ai_push_to_talk_contract" to contract(PUSH_TO_TALK_PATH, "push_to_talk"),
            )
        }
        b.route("POST", "/api/v1/ai/chat") { call ->
            val history = (call.body["messages"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            val text = call.body.str("message").trim().ifEmpty { history.lastOrNull { it.str("role") == "user" }?.str("content")?.trim().orEmpty() }
            if (text.isEmpty()) throw HttpError(422, "ai_message_required", "say something first")
            val sessionId = chatSessions.getOrPut(call.me.id) { b.nextId("ai-session") }
            val reply = "You said: $text"
            obj(
                "session" to obj("id" to sessionId),
                "message" to obj("id" to b.nextId("ai-message"), "session_id" to sessionId, "role" to "assistant", "content" to reply),
                "response" to obj("content" to reply),
            )
        }
    }

    fun opened(socket: Socket, path: String) {
        modes[socket] = path
        received[socket] = mutableListOf()
    }

    fun closed(socket: Socket) {
        modes -= socket
        received -= socket
    }

    fun audio(socket: Socket, packet: ByteString) {
        val packets = received[socket] ?: return
        packets += packet.toByteArray()
        if (modes[socket] == VOICE_PATH && packets.size >= TURN_PACKETS) answer(socket)
    }

    fun control(socket: Socket, text: String) {
        if ("finish" !in text) return
        answer(socket)
        if (modes[socket] == PUSH_TO_TALK_PATH) socket.ws.close(1000, "reply_complete")
    }

    private fun answer(socket: Socket) {
        val packets = received[socket]?.toList().orEmpty()
        received[socket]?.clear()
        if (packets.isNotEmpty()) socket.ws.send(oggOpus(packets).toByteString())
    }

    /** One Ogg Opus stream: OpusHead, OpusTags, then one 20 ms packet a page, the last page marked end of stream. */
    private fun oggOpus(packets: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        val serial = packets.hashCode()
        var pageSequence = 0
        fun page(packet: ByteArray, flags: Int, granule: Long) {
            val lacing = ByteArrayOutputStream()
            var left = packet.size
            while (left >= 255) { lacing.write(255); left -= 255 }
            lacing.write(left)
            val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put("OggS".toByteArray()).put(0).put(flags.toByte())
                .putLong(granule).putInt(serial).putInt(pageSequence++).putInt(0).put(lacing.size().toByte()).array()
            val page = header + lacing.toByteArray() + packet
            ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc(page))
            out.write(page)
        }
        val vendor = "stand-in".toByteArray()
        page(little(8 + 11) { put("OpusHead".toByteArray()).put(1).put(1).putShort(312).putInt(48_000).putShort(0).put(0) }, 0x02, 0)
        page(little(8 + 4 + vendor.size + 4) { put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0) }, 0, 0)
        packets.forEachIndexed { index, packet -> page(packet, if (index == packets.lastIndex) 0x04 else 0, 960L * (index + 1)) }
        return out.toByteArray()
    }

    private fun little(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    private fun crc(data: ByteArray): Int {
        var crc = 0
        for (byte in data) crc = (crc shl 8) xor CRC_TABLE[((crc ushr 24) xor (byte.toInt() and 0xff)) and 0xff]
        return crc
    }

    private fun contract(path: String, mode: String) = obj(
        "version" to 1, "websocket_path" to path, "binary_audio" to true, "json_base64_audio" to false,
        "runtime_mode" to mode, "input_audio_format" to "speech_opus", "input_mode" to mode, "input_sample_rate" to 48_000,
        "input_channels" to 1, "output_audio_format" to "ogg_opus", "output_sample_rate" to 48_000, "output_channels" to 1,
        "max_audio_bytes_per_message" to 4_000, "session_timeout_seconds" to 120,
    )

    companion object {
        const val VOICE_PATH = "/api/v1/ai/realtime/voice"
        const val PUSH_TO_TALK_PATH = "/api/v1/ai/realtime/push-to-talk"
        private const val TURN_PACKETS = 50
        private val CRC_TABLE = IntArray(256) { index ->
            var r = index shl 24
            repeat(8) { r = if (r < 0) (r shl 1) xor 0x04c11db7 else r shl 1 }
            r
        }
    }
}
