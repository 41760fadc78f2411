/*
 * Release grace decision together with recorder and first-frame elapsed timestamps.
 */
package com.mellenor.realtimeptt

internal data class ReleaseGraceState(
  val shouldContinue: Boolean,
  val recorderStartedAtElapsedMs: Long,
  val firstLocalAudioFrameAtElapsedMs: Long,
)
