// Stand-in for org.webrtc.SessionDescription and org.webrtc.SdpObserver of io.github.webrtc-sdk:android, whose
// native engine can't load on the JVM. Test class path only; see PeerConnection.kt.
package org.webrtc

class SessionDescription(
    @JvmField val type: Type,
    @JvmField val description: String,
) {
    enum class Type {
        OFFER,
        ANSWER;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}
