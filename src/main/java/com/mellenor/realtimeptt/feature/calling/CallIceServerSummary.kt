/*
 * Describes one ICE server by its URLs, with credentials defaulting to empty strings.
 */
package com.mellenor.realtimeptt.feature.calling

data class CallIceServerSummary(
  val urls: List<String>,
  val username: String = "",
  val credential: String = "",
  val credentialType: String = ""
)
