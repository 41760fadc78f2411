package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class ContactsScreen(
    @JvmField val contacts: ContactRosterState,
    @JvmField val nameMode: ContactNameDisplayMode,
    @JvmField val aliasEditAllowed: Boolean,
    @JvmField val voiceCallFeatureEnabled: Boolean,
    @JvmField val compactLayout: Boolean,
    @JvmField val roundWatch: Boolean,
    @JvmField val onRefresh: () -> Unit,
    @JvmField val onSearchChange: (String) -> Unit,
    @JvmField val onBack: () -> Unit,
    @JvmField val onOpenContact: (ContactSummary) -> Unit,
    @JvmField val onStartDirectPtt: (ContactSummary) -> Unit,
    @JvmField val onStartDirectVoiceCall: (ContactSummary) -> Unit,
    @JvmField val onToggleFavorite: (ContactSummary) -> Unit,
    @JvmField val onTogglePinned: (ContactSummary) -> Unit,
    @JvmField val onStartGroupVoiceCall: (List<ContactSummary>) -> Unit,
    @JvmField val onUpdateAlias: (ContactSummary, String) -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changedNow vary per call; everything else, including both captured flag
     * words, is fixed when this object is built.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        contactsScreen(contacts, nameMode, aliasEditAllowed, voiceCallFeatureEnabled, compactLayout, roundWatch, onRefresh, onSearchChange, onBack, onOpenContact, onStartDirectPtt, onStartDirectVoiceCall, onToggleFavorite, onTogglePinned, onStartGroupVoiceCall, onUpdateAlias, changed, changed1, composer, changedNow)
    }
}
