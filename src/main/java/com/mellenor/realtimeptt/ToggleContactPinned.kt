package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

/**
 * Forwards every call without tracking the pinned state in this class.
 */
internal class ToggleContactPinned(
    private val receiver: PTTAppViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(summary: ContactSummary) {
        receiver.toggleContactPinned(summary)
    }
}
