/*
 * Declares suspending contact listing and personal contact edits keyed by userId; listing defaults
 * to an empty query and a limit of 80.
 */
package com.mellenor.realtimeptt.feature.contacts

interface ContactRepository {
    suspend fun listContacts(
        query: String = "",
        limit: Int = 80,
    ): List<ContactSummary>

    suspend fun upsertPersonalContact(
        userId: String,
        alias: String,
        favorite: Boolean,
        pinned: Boolean,
    ): ContactSummary

    suspend fun deletePersonalContact(userId: String)
}
