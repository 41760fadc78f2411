// Stand-in for org.webrtc.PeerConnectionFactory of io.github.webrtc-sdk:android, whose native engine
// (jingle_peerconnection_so) can't load on the JVM. Test class path only: initialize loads no library, and the
// factory hands out the stand-in PeerConnection (PeerConnection.kt) and silent audio objects.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        /** The module is not kept: the stand-in plays and records nothing. */
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) {
                "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
            }
            return PeerConnectionFactory()
        }
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    /** Null, as from the engine, when an ICE server URL is not a stun:, stuns:, turn: or turns: URL. */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? {
        val urls = rtcConfig.iceServers.flatMap { it.urls }
        if (urls.any { !ICE_SERVER_URL.matches(it) }) {
            return null
        }
        return PeerConnection(observer)
    }

    fun dispose() = Unit

    companion object {
        private val ICE_SERVER_URL = Regex("""(stuns?|turns?):\S+""", RegexOption.IGNORE_CASE)

        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
