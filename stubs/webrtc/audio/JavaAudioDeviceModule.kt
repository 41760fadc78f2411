// Stand-in for org.webrtc.audio.AudioDeviceModule and JavaAudioDeviceModule of io.github.webrtc-sdk:android, whose
// native engine can't load on the JVM. Test class path only: it opens no microphone or speaker.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder = this

        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean): Builder = this

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    override fun release() = Unit

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}
