/*
 * Snapshot of emergency socket and SOS status; revision grows with each runtime update so
 * otherwise equal snapshots differ.
 */
package com.mellenor.realtimeptt

data class EmergencySosState(
  val websocketStatus: String = "disconnected",
  val active: Boolean = false,
  val outbound: Boolean = false,
  val inbound: Boolean = false,
  val sosId: String = "",
  val channelId: String = "",
  val actorLabel: String = "",
  val expiresAt: String = "",
  val durationMs: Long = 0L,
  val notice: String = "",
  val revision: Long = 0L,
)
