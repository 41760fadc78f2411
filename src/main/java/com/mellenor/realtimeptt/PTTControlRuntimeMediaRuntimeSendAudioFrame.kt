package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttAudioFrameDto

/**
 * Returns whatever sendPTTAudioFrame reports, with no extra checks here.
 */
internal fun PTTControlRuntime.mediaRuntimeSendAudioFrame(frame: PttAudioFrameDto): Boolean {
    return sendPTTAudioFrame(frame)
}
