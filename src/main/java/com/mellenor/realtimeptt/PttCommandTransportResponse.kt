/*
 * Pairs a PTT command response with the transport that carried it.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto

internal data class PttCommandTransportResponse(
    val response: PttCommandResponseDto,
    val transport: String,
)
