/*
 * Orders endpoints by ascending priority and ranks a zero or negative priority last.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentEndpointDto

class EndpointPriorityComparator : Comparator<RuntimeAssignmentEndpointDto> {
    override fun compare(
        left: RuntimeAssignmentEndpointDto,
        right: RuntimeAssignmentEndpointDto
    ): Int {
        // Non-positive priorities sort after every positive one.
        val leftPriority = left.priority.takeIf { it > 0 } ?: Int.MAX_VALUE
        val rightPriority = right.priority.takeIf { it > 0 } ?: Int.MAX_VALUE
        // Example: priorities 3, 0 and 1 sort as 1, 3, 0; two non-positive values compare equal to
        // each other.
        return leftPriority.compareTo(rightPriority)
    }
}
