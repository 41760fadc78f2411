/*
 * Two orderings that decide whether a contact's remark or display name leads.
 */
package com.mellenor.realtimeptt.feature.settings

enum class ContactNameDisplayMode {
    REMARK_FIRST,
    DISPLAY_NAME_FIRST,
}
