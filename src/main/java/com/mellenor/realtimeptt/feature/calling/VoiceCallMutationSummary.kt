/*
 * Wraps one VoiceCallSummary as a single result object.
 */
package com.mellenor.realtimeptt.feature.calling

import com.mellenor.realtimeptt.core.model.VoiceCallSummary

data class VoiceCallMutationSummary(
    val call: VoiceCallSummary,
)
