/*
 * Four overlay layouts: full or PTT-only, each also offered vertically.
 */
package com.mellenor.realtimeptt.feature.settings

enum class PTTOverlayMode {
    FULL,
    PTT_ONLY,
    FULL_VERTICAL,
    PTT_ONLY_VERTICAL,
}
