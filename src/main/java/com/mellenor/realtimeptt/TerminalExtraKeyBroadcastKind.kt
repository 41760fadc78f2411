/*
 * Lists the two kinds of terminal extra-key broadcast: PTT and SOS.
 */
package com.mellenor.realtimeptt

enum class TerminalExtraKeyBroadcastKind {
    PTT,
    SOS
}
