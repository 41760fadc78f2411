/*
 * Tallies ICE candidates by type, each starting at zero, and renders the counts either as a log
 * string or as JSON fields.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal data class IceCandidateCounts(
    val host: Int = 0,
    val srflx: Int = 0,
    val prflx: Int = 0,
    val relay: Int = 0,
    val unknown: Int = 0,
) {
    /**
     * Recomputed on every read as the sum of all five counts; for example host=2 and relay=1 give
     * 3.
     */
    val total: Int
        get() = host + srflx + prflx + relay + unknown

    fun logValue(): String =
        "host=$host,srflx=$srflx,prflx=$prflx,relay=$relay,unknown=$unknown"

    fun writeTo(target: JsonObjectBuilder) {
        target.put("host_candidates", host)
        target.put("srflx_candidates", srflx)
        target.put("prflx_candidates", prflx)
        target.put("relay_candidates", relay)
        target.put("unknown_candidates", unknown)
    }
}
