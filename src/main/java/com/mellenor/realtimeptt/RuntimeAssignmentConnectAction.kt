/*
 * Declares three alternative actions for connecting with a runtime assignment.
 */
package com.mellenor.realtimeptt

enum class RuntimeAssignmentConnectAction {
  REACQUIRE,
  REFRESH,
  USE_CURRENT,
}
