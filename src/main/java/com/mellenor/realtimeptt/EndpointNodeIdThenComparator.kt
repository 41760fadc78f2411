/*
 * Orders endpoints by the wrapped comparator, and breaks its ties by nodeId.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentEndpointDto

class EndpointNodeIdThenComparator(
    private val primary: Comparator<RuntimeAssignmentEndpointDto>
) : Comparator<RuntimeAssignmentEndpointDto> {
    override fun compare(
        left: RuntimeAssignmentEndpointDto,
        right: RuntimeAssignmentEndpointDto
    ): Int {
        // A nonzero primary result wins; only a zero result falls through to compareValues on
        // nodeId.
        return primary.compare(left, right)
            .takeIf { it != 0 }
            ?: compareValues(left.nodeId, right.nodeId)
    }
}
