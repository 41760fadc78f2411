/*
 * Flags and publisher status captured for deciding release grace behaviour.
 */
package com.mellenor.realtimeptt

internal data class ReleaseGraceSnapshot(
  val talkReady: Boolean,
  val publisherStatus: String,
  val activationActive: Boolean,
  val recorderStarted: Boolean,
  val firstLocalAudioFrameSent: Boolean,
  val extendedForRecorderStart: Boolean,
)
