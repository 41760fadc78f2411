/*
 * Wraps the list of audio session leases that are active.
 */
package com.mellenor.realtimeptt.core.model

data class AudioSessionSnapshot(
    val active: List<AudioSessionLease>,
)
