/*
 * Home display options: the screen PTT is shown by default, and contact names are remark-first.
 */
package com.mellenor.realtimeptt.feature.settings

data class HomeDisplaySettings(
    val hideScreenPtt: Boolean = false,
    val contactNameDisplayMode: ContactNameDisplayMode = ContactNameDisplayMode.REMARK_FIRST,
)
