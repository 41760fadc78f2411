/*
 * Lists four fixed, module-internal targets whose ordinals follow declaration order.
 */
package com.mellenor.realtimeptt

internal enum class AnetcallFieldKeyboardTarget {
    GROUP,
    MESSAGES,
    CONTACTS,
    SETTINGS
}
