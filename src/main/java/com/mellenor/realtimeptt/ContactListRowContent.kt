package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.contacts.ContactSummary

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class ContactListRowContent(
    @JvmField val contact: ContactSummary,
    @JvmField val preferAlias: Boolean,
    @JvmField val aliasEditAllowed: Boolean,
    @JvmField val voiceCallFeatureEnabled: Boolean,
    @JvmField val compactLayout: Boolean,
    @JvmField val roundWatch: Boolean,
    @JvmField val groupMode: Boolean,
    @JvmField val selected: Boolean,
    @JvmField val onOpen: () -> Unit,
    @JvmField val onPtt: () -> Unit,
    @JvmField val onVoiceCall: () -> Unit,
    @JvmField val onToggleSelection: () -> Unit,
    @JvmField val onFavorite: () -> Unit,
    @JvmField val onPin: () -> Unit,
    @JvmField val onAlias: (String) -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changedNow vary between calls.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        contactListRowContent(contact, preferAlias, aliasEditAllowed, voiceCallFeatureEnabled, compactLayout, roundWatch, groupMode, selected, onOpen, onPtt, onVoiceCall, onToggleSelection, onFavorite, onPin, onAlias, changed, changed1, composer, changedNow)
    }
}
