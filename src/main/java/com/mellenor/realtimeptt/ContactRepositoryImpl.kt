/*
 * Each repository call first requires a non-blank session token, so a missing token fails before
 * any request is made, then passes trimmed input to the API and unwraps the response with the
 * injected Json.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ContactDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.UpsertPersonalContactRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.core.network.requireNestedList
import com.mellenor.realtimeptt.feature.contacts.ContactRepository
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import kotlinx.serialization.json.Json

/**
 * Checks the signed-in session, calls the contacts API and turns the returned DTOs into the feature's summary models.
 */
internal class ContactRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
) : ContactRepository {
    override suspend fun listContacts(query: String, limit: Int): List<ContactSummary> {
        // The token value is only checked and then dropped; a null or blank token throws
        // IllegalStateException.
        sessionStore.currentToken()?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("authentication required")
        // The query is trimmed before sending, the response goes through requireNestedList, then
        // each ContactDto is mapped.
        return api.listContacts(
            query = query.trim(),
            limit = limit,
        ).requireNestedList(json).map(ContactDto::toContactSummary)
    }

    override suspend fun upsertPersonalContact(
        userId: String,
        alias: String,
        favorite: Boolean,
        pinned: Boolean,
    ): ContactSummary {
        sessionStore.currentToken()?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("authentication required")
        // Only the alias is trimmed; userId is passed as given.
        val response = api.upsertPersonalContact(
            userId = userId,
            request = UpsertPersonalContactRequestDto(
                alias = alias.trim(),
                favorite = favorite,
                pinned = pinned,
            ),
        )
        // The contact in the response data becomes the result, not the request values.
        return response.requireData(json).contact.toContactSummary()
    }

    override suspend fun deletePersonalContact(userId: String) {
        sessionStore.currentToken()?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("authentication required")
        // The unwrapped data is unused; only requireData's handling of the response matters here.
        api.deletePersonalContact(userId = userId).requireData(json)
    }
}
