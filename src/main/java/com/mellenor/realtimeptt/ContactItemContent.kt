/*
 * Renders one row of a lazy contact list. Given an index, it picks that ContactSummary and reads
 * the shared selection state. It then passes ContactListRow callbacks that each close over that
 * summary. Both MutableState fields belong to the caller, so a toggle here changes the same
 * selection and mode that the rest of the list reads.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

internal class ContactItemContent(
    private val items: List<ContactSummary>,
    private val preferAlias: Boolean,
    private val contactAliasEditAllowed: Boolean,
    private val voiceCallFeatureEnabled: Boolean,
    private val compactLayout: Boolean,
    private val roundWatch: Boolean,
    private val onOpenContact: (ContactSummary) -> Unit,
    private val onStartDirectPtt: (ContactSummary) -> Unit,
    private val onStartDirectVoiceCall: (ContactSummary) -> Unit,
    private val selectedVoiceCallUserIds: MutableState<List<String>>,
    private val onToggleFavorite: (ContactSummary) -> Unit,
    private val onTogglePinned: (ContactSummary) -> Unit,
    private val onUpdateAlias: (ContactSummary, String) -> Unit,
    private val groupVoiceSelectionMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must only pass indices from 0 until
        // items.size.
        val summary = items[index]
        // Delegated read of the mode state, so a change to it recomposes this row.
        val isGroupVoiceCallMode by groupVoiceSelectionMode
        val isSelectedForVoiceCall = summary.userId in selectedVoiceCallUserIds.value
        // remember keyed on summary and the callback keeps one lambda instance across
        // recompositions and rebuilds it only when either key changes.
        val onOpen = remember(summary, onOpenContact) { { onOpenContact(summary) } }
        val onPtt = remember(summary, onStartDirectPtt) { { onStartDirectPtt(summary) } }
        val onVoiceCall = remember(summary, onStartDirectVoiceCall) {
            { onStartDirectVoiceCall(summary) }
        }
        // Adds or removes the contact from the group voice call selection.
        val toggleVoiceCallSelection = remember(
            voiceCallFeatureEnabled,
            summary,
            selectedVoiceCallUserIds,
        ) {
            {
                // The key is the MutableState object, not its value, so the lambda reads the
                // current selection when it runs. When the feature is off or the contact cannot be
                // voice called, the toggle does nothing.
                if (voiceCallFeatureEnabled && summary.canVoiceCall) {
                    selectedVoiceCallUserIds.value =
                        if (summary.userId in selectedVoiceCallUserIds.value) {
                            // List minus drops the first matching id, for example ["a", "b"] minus
                            // "a" gives ["b"].
                            selectedVoiceCallUserIds.value - summary.userId
                        } else {
                            (selectedVoiceCallUserIds.value + summary.userId).distinct()
                        }
                }
            }
        }
        val favorite = remember(summary, onToggleFavorite) { { onToggleFavorite(summary) } }
        val pinned = remember(summary, onTogglePinned) { { onTogglePinned(summary) } }
        val alias = remember(summary, onUpdateAlias) { { updatedAlias: String -> onUpdateAlias(summary, updatedAlias) } }
        ContactListRow(
            summary,
            preferAlias,
            contactAliasEditAllowed,
            voiceCallFeatureEnabled,
            compactLayout,
            roundWatch,
            isGroupVoiceCallMode,
            isSelectedForVoiceCall,
            onOpen,
            onPtt,
            onVoiceCall,
            toggleVoiceCallSelection,
            favorite,
            pinned,
            alias,
        )
    }
}
