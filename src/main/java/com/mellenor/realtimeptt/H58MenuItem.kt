/*
 * Fixed set of four menu entries: groups, app settings, system settings and Wi-Fi settings.
 */
package com.mellenor.realtimeptt

enum class H58MenuItem {
    GROUPS,
    APP_SETTINGS,
    SYSTEM_SETTINGS,
    WIFI_SETTINGS,
}
