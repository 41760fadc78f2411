/*
 * Language choice: follow the system, English, or Simplified Chinese.
 */
package com.mellenor.realtimeptt.feature.settings

enum class LocaleMode {
    FOLLOW_SYSTEM,
    ENGLISH,
    SIMPLIFIED_CHINESE,
}
