/*
 * Holds the join flag, the listener and publisher status text, and the floor state.
 */
package com.mellenor.realtimeptt.core.model

data class PTTConnectionSnapshot(
    val joined: Boolean,
    val listenerStatus: String,
    val publisherStatus: String,
    val floor: PTTFloorState,
)
