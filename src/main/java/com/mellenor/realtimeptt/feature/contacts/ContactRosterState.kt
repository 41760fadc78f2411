/*
 * Holds the contact roster query, items, loading flag and error message, all empty or false by
 * default.
 */
package com.mellenor.realtimeptt.feature.contacts

data class ContactRosterState(
    val query: String = "",
    val items: List<ContactSummary> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String = "",
)
