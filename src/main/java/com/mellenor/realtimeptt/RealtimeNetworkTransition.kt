package com.mellenor.realtimeptt

/**
 * Classifies a connectivity callback relative to the previously recorded network state.
 * A callback only counts as a recovery if it follows a recorded no-network state; the same
 * active network key is reported as a same-path update.
 */
enum class RealtimeNetworkTransition {
  /**
   * Reported only for the first callback, and only while network is available.
   */
  BASELINE,
  SAME_PATH_UPDATE,
  RECOVERED,
  PATH_CHANGED,
  LOST,
}
