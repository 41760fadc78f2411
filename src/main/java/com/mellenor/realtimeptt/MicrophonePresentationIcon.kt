/*
 * The two icons for showing the microphone as on or off.
 */
package com.mellenor.realtimeptt

enum class MicrophonePresentationIcon {
    MICROPHONE,
    MICROPHONE_OFF,
}
