/*
 * Pairs an SDP payload with its description type for call negotiation.
 */
package com.mellenor.realtimeptt.feature.calling

data class CallSessionDescription(
  val type: String,
  val sdp: String
)
