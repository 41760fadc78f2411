/*
 * Feature areas an error can come from; BACKGROUND always classifies as SILENT.
 */
package com.mellenor.realtimeptt

enum class ProductErrorContext {
    BACKGROUND,
    LOGIN,
    CONTACTS,
    MESSAGING,
    PTT,
    VOICE_CALL,
    AI,
    EMERGENCY,
    UPDATE,
    GENERAL_ACTION
}
