/*
 * Stores a new emergency SOS state in the UI state, and uses its non-blank notice as the error
 * message only while SOS is inactive.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.flow.update

internal fun PTTAppViewModel.applyEmergencySosState(state: EmergencySosState) {
    mutableUiState.update {
        it.copy(
            emergency = state,
            errorMessage = if (state.notice.isNotBlank() && !state.active) state.notice else it.errorMessage,
        )
    }
}
