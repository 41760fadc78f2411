/*
 * Decides which network transitions the realtime PTT client sees, when a missing socket should be
 * recovered, and which standby notices reach the user. Each network callback is classified against
 * the recorded previous state. A socket is recovered only when none exists and none is being
 * opened. Raw notices pass through an allow-list of product texts and prefixes. Offline notices
 * are handled first, so they survive transient connection statuses that blank every other notice.
 */
package com.mellenor.realtimeptt

val transientRealtimePresentationStatuses =
  setOf("connecting", "reconnecting", "channel_rejoining")

private val deviceOfflineNotices =
  setOf("设备当前没有可用网络。", "This device is offline.")

private val approvedProductStandbyNotices =
  setOf(
    "正在接收他人发话，请等待频道空闲。",
    "Another user is talking. Wait until the channel is idle.",
    "开始发话前需要允许麦克风权限。",
    "Microphone permission is required before talking.",
    "语音通话前需要允许麦克风权限。",
    "Microphone permission is required before voice calls.",
    "系统电话占用中，通话结束后可继续使用 PTT。",
    "System phone call active. PTT is paused until the call ends.",
    "当前版本已不支持，请先更新应用。",
    "This app version is no longer supported. Update is required.",
    "PTT 暂未就绪。",
    "PTT is not ready.",
    "当前账号未启用 AI。",
    "AI mode is not enabled for this account.",
    "当前账号未启用语音通话。",
    "Voice calls are not enabled for this account.",
    "该联系人不能接收语音通话。",
    "This contact cannot receive voice calls.",
    "对方当前无法接听。",
    "The other party is currently unavailable.",
    "登录已失效，请重新登录。",
    "Your session has ended. Sign in again.",
    "操作未完成，请稍后重试。",
    "The action could not be completed. Please try again.",
  )

private val approvedProductStandbyPrefixes =
  listOf(
    "正在接收 ",
    "Receiving ",
    "来电：",
    "Incoming call from ",
    "已切换到 ",
    "Joined ",
    "PTT 请求被拒绝",
    "PTT request denied",
  )

fun classifyRealtimeNetworkTransition(
  firstEvent: Boolean,
  wasAvailable: Boolean,
  previousNetworkKey: String,
  available: Boolean,
  networkKey: String,
): RealtimeNetworkTransition = when {
  // Loss is checked before anything else, so an unavailable callback is LOST even when it is the
  // first event.
  !available -> RealtimeNetworkTransition.LOST
  // The first available event only records a baseline and is never treated as a recovery or a path
  // change.
  firstEvent -> RealtimeNetworkTransition.BASELINE
  // Coming back after a recorded no-network state counts as RECOVERED whatever the key, so "wifi"
  // to "wifi" with wasAvailable false gives RECOVERED.
  !wasAvailable -> RealtimeNetworkTransition.RECOVERED
  // A blank previous key never matches, so two blank keys give PATH_CHANGED.
  previousNetworkKey.isNotBlank() && previousNetworkKey == networkKey ->
    RealtimeNetworkTransition.SAME_PATH_UPDATE
  else -> RealtimeNetworkTransition.PATH_CHANGED
}

internal fun runtimeAssignmentRecoveryAction(
  socketPresent: Boolean,
  websocketStatus: String,
): RuntimeAssignmentRecoveryAction = when {
  // A present socket, or one still connecting or reconnecting, is kept so that a second socket is
  // not opened alongside it.
  socketPresent || websocketStatus == "connecting" || websocketStatus == "reconnecting" ->
    RuntimeAssignmentRecoveryAction.KEEP_ACTIVE_SOCKET
  else -> RuntimeAssignmentRecoveryAction.RECOVER_MISSING_SOCKET
}

/**
 * Maps raw control-plane noise into an explicit, bounded user-visible state.
 * Users never see diagnostic or generic fallback text in standby.
 */
fun userFacingStandbyNoticeOrBlank(
  rawNotice: String,
  websocketStatus: String,
  deviceNetworkAvailable: Boolean,
): String {
  // Trimming first lets padded text still hit exact matches and turns whitespace-only input into
  // blank.
  val trimmed = rawNotice.trim()
  if (trimmed.isBlank()) return ""
  if (trimmed in deviceOfflineNotices) {
    // An offline notice is shown only when the device has no network and the status is exactly
    // network_lost; otherwise it is blanked as stale.
    return if (deviceNetworkAvailable || websocketStatus != "network_lost") "" else trimmed
  }
  // While connecting, reconnecting or channel_rejoining, all other notices are hidden.
  if (websocketStatus in transientRealtimePresentationStatuses) return ""
  val lowercase = trimmed.lowercase()
  // Any text failing the allow-list is suppressed as well, so "Joined control plane" is blanked
  // despite its approved prefix.
  val suppressed =
    trimmed.equals("request failed", ignoreCase = true) ||
      trimmed == "请求失败" ||
      trimmed.equals("there is no active floor for the current session to release", ignoreCase = true) ||
      lowercase.contains("realtime control") ||
      lowercase.contains("realtime socket") ||
      lowercase.contains("runtime assignment") ||
      lowercase.contains("talkgroup resync") ||
      lowercase.contains("heartbeat restored") ||
      lowercase.contains("connection restored") ||
      lowercase.contains("edge gateway") ||
      lowercase.contains("edge session") ||
      lowercase.contains("session exchange") ||
      lowercase.contains("control plane") ||
      lowercase.contains("network unavailable") ||
      lowercase.contains("network changed") ||
      lowercase.contains("edge is unavailable") ||
      trimmed.contains("实时控制") ||
      trimmed.contains("频道正在同步") ||
      trimmed.contains("频道路由已更新") ||
      trimmed.contains("边缘节点") ||
      trimmed.contains("会话交换") ||
      trimmed.contains("控制面") ||
      trimmed.contains("网络不可用") ||
      trimmed.contains("网络发生变化") ||
      !isApprovedProductStandbyNotice(trimmed)
  return if (suppressed) "" else trimmed
}

/**
 * Prefixes match case-insensitively, so "receiving team" passes, while whole-notice matches are
 * case-sensitive.
 */
private fun isApprovedProductStandbyNotice(notice: String): Boolean =
  notice in approvedProductStandbyNotices ||
    approvedProductStandbyPrefixes.any { prefix -> notice.startsWith(prefix, ignoreCase = true) }

/** Only the presence of a default network counts; the internet capability flag is ignored. */
fun deviceNetworkAvailableForPresentation(
  defaultNetworkPresent: Boolean,
  hasInternetCapability: Boolean,
): Boolean = defaultNetworkPresent
