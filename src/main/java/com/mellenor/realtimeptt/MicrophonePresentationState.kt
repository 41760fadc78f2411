package com.mellenor.realtimeptt

/**
 * Represents the canonical microphone presentation state for Talk controls.
 *
 * @param icon The visual icon associated with the state.
 * @param tone The visual tone associated with the state.
 */
enum class MicrophonePresentationState(
    val icon: MicrophonePresentationIcon,
    val tone: MicrophonePresentationTone
) {
    /**
     * IDLE and UNAVAILABLE share icon and tone, so only the state itself tells them apart.
     * REQUESTING, READY and CAPTURING share the icon and differ only by tone.
     */
    IDLE(icon = MicrophonePresentationIcon.MICROPHONE_OFF, tone = MicrophonePresentationTone.NEUTRAL),
    REQUESTING(icon = MicrophonePresentationIcon.MICROPHONE, tone = MicrophonePresentationTone.WARNING),
    READY(icon = MicrophonePresentationIcon.MICROPHONE, tone = MicrophonePresentationTone.SUCCESS),
    DENIED(icon = MicrophonePresentationIcon.MICROPHONE_OFF, tone = MicrophonePresentationTone.ERROR),
    CAPTURING(icon = MicrophonePresentationIcon.MICROPHONE, tone = MicrophonePresentationTone.ACTIVE),
    UNAVAILABLE(icon = MicrophonePresentationIcon.MICROPHONE_OFF, tone = MicrophonePresentationTone.NEUTRAL)
}
