/*
 * JNI entry points into a native Opus bridge: create and release encoder or decoder handles, then
 * encode PCM or decode packets into caller-supplied buffers.
 */
package com.mellenor.realtimeptt

object LibOpusBridge {
    /**
     * Runs once, on first access of the object, so every external call below has the library
     * loaded; if loading fails, System.loadLibrary throws.
     */
    init {
        System.loadLibrary("anetcall_opus_bridge")
    }

    external fun nativeIsAvailable(): Boolean
    external fun nativeCreateEncoder(
        sampleRate: Int,
        channels: Int,
        application: Int,
        bitrate: Int,
        complexity: Int,
        useVbr: Boolean,
    ): Long
    external fun nativeReleaseEncoder(nativeHandle: Long)
    external fun nativeCreateDecoder(sampleRate: Int, channels: Int): Long
    external fun nativeReleaseDecoder(nativeHandle: Long)
    external fun nativeEncode(nativeHandle: Long, pcm: ByteArray, length: Int, output: ByteArray, outputCapacity: Int): Int
    external fun nativeDecode(nativeHandle: Long, packet: ByteArray, packetLength: Int, output: ByteArray, outputCapacity: Int): Int
}
