/*
 * The floor is open, busy or owned; busy and owned put the owner handle into the label, so
 * Busy("a") is labelled "busy: a".
 */
package com.mellenor.realtimeptt.core.model

sealed class PTTFloorState(val label: String) {
    data object Open : PTTFloorState("open")

    data class Busy(
        val ownerHandle: String,
    ) : PTTFloorState("busy: $ownerHandle")

    data class Owned(
        val ownerHandle: String,
    ) : PTTFloorState("owned by $ownerHandle")
}
