/*
 * Loads contacts for a search query in two UI updates: the first marks the list loading and clears
 * the error, the second stores the results or an error message.
 */
package com.mellenor.realtimeptt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun PTTAppViewModel.loadContactsFor(query: String) {
    // The repository gets the trimmed query, while the UI state stores the query exactly as passed
    // in.
    val normalizedQuery = query.trim()
    mutableUiState.update {
        it.copy(
            contacts = it.contacts.copy(
                loading = true,
                errorMessage = "",
                query = query,
            ),
        )
    }
    try {
        val nextContacts = contactRepository.listContacts(normalizedQuery)
        mutableUiState.update {
            it.copy(
                contacts = it.contacts.copy(
                    items = nextContacts,
                    loading = false,
                    errorMessage = "",
                    query = query,
                ),
            )
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so it propagates out of the coroutine and is never shown as a
        // contacts load error.
        if (error is CancellationException) throw error
        // If the version-unsupported handler takes the error, the function returns without a
        // second contacts update.
        if (handleAppVersionUnsupported(error, "load_contacts")) return
        // On failure the previous items are kept. Only the loading flag and the error message
        // change.
        mutableUiState.update {
            it.copy(
                contacts = it.contacts.copy(
                    loading = false,
                    errorMessage = appContext.productSafeErrorMessage(
                        error,
                        ProductErrorContext.CONTACTS,
                        R.string.contacts_load_failed,
                    ),
                ),
            )
        }
    }
}
