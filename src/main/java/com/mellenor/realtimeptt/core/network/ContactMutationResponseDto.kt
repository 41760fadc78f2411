/*
 * Decodes a JSON body that nests one contact under a "contact" key.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactMutationResponseDto(
  val contact: ContactDto,
)
