/*
 * Renders one contact's action chips inside a FlowRow: message, direct push-to-talk, an optional
 * voice call, favorite, pin and an optional alias-edit toggle. Every chip gets the same compact
 * and roundWatch flags. Most chips hand their click to a caller's callback. The alias chip instead
 * changes editor state that the caller owns.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.mellenor.realtimeptt.feature.contacts.ContactSummary

/**
 * The opt-in is needed because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ContactListRowChips(
    contact: ContactSummary,
    compactLayout: Boolean,
    roundWatch: Boolean,
    onOpenConversation: () -> Unit,
    onStartDirectPtt: () -> Unit,
    voiceCallFeatureEnabled: Boolean,
    canUseVoiceCall: Boolean,
    onStartDirectVoiceCall: () -> Unit,
    onToggleFavorite: () -> Unit,
    onTogglePinned: () -> Unit,
    aliasEditAllowed: Boolean,
    aliasEditorOpenState: MutableState<Boolean>,
    aliasDraftState: MutableState<String>,
    aliasLocalErrorState: MutableState<String>
) {
    // Enabled only when contact.canMessage is true; active stays false because this chip has no
    // on/off state.
    ContactActionChip(
        label = stringResource(id = R.string.contacts_message),
        enabled = contact.canMessage,
        active = false,
        role = ContactActionRole.Message,
        compact = compactLayout,
        roundWatch = roundWatch,
        onClick = onOpenConversation
    )
    ContactActionChip(
        label = stringResource(id = R.string.contacts_direct_ptt),
        enabled = contact.canPttDirect,
        active = false,
        role = ContactActionRole.DirectPtt,
        compact = compactLayout,
        roundWatch = roundWatch,
        onClick = onStartDirectPtt
    )
    // With the feature flag off, the chip is left out rather than shown disabled; when on,
    // canUseVoiceCall decides whether it is enabled.
    if (voiceCallFeatureEnabled) {
        ContactActionChip(
            label = stringResource(id = R.string.contacts_voice_call),
            enabled = canUseVoiceCall,
            active = false,
            role = ContactActionRole.VoiceCall,
            compact = compactLayout,
            roundWatch = roundWatch,
            onClick = onStartDirectVoiceCall
        )
    }
    // Label and highlight both come from contact.favorite, so after onToggleFavorite the chip
    // changes only once the caller passes an updated contact.
    ContactActionChip(
        label = if (contact.favorite) {
            stringResource(id = R.string.contacts_favorited)
        } else {
            stringResource(id = R.string.contacts_favorite)
        },
        enabled = true,
        active = contact.favorite,
        role = ContactActionRole.Favorite,
        compact = compactLayout,
        roundWatch = roundWatch,
        onClick = onToggleFavorite
    )
    // Same pattern as favorite, driven by contact.pinned.
    ContactActionChip(
        label = if (contact.pinned) {
            stringResource(id = R.string.contacts_pinned)
        } else {
            stringResource(id = R.string.contacts_pin)
        },
        enabled = true,
        active = contact.pinned,
        role = ContactActionRole.Pin,
        compact = compactLayout,
        roundWatch = roundWatch,
        onClick = onTogglePinned
    )
    // Highlighted while aliasEditorOpenState is true, so the chip shows whether the editor is
    // open.
    if (aliasEditAllowed) {
        ContactActionChip(
            label = stringResource(id = R.string.contacts_alias_edit),
            enabled = true,
            active = aliasEditorOpenState.value,
            role = ContactActionRole.Remark,
            compact = compactLayout,
            roundWatch = roundWatch,
            onClick = {
                aliasEditorOpenState.value = !aliasEditorOpenState.value
                // Opening the editor seeds the draft with the current alias and clears any error
                if (aliasEditorOpenState.value) {
                    // The flip runs before this check, so going from false to true seeds the
                    // draft, while closing leaves draft and error untouched.
                    aliasDraftState.value = contact.alias
                    aliasLocalErrorState.value = ""
                }
            }
        )
    }
}
