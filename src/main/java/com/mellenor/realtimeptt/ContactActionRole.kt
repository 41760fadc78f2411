/*
 * Enumerates the kinds of action a contact entry can offer.
 */
package com.mellenor.realtimeptt

internal enum class ContactActionRole {
    Message,
    DirectPtt,
    VoiceCall,
    Favorite,
    Pin,
    Remark,
}
