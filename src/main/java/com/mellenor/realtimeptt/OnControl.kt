package com.mellenor.realtimeptt

import kotlinx.coroutines.withContext

/**
 * Runs block on the runtime's control thread and returns its result; from that thread it runs at
 * once.
 */
internal suspend fun <T> PTTControlRuntime.onControl(block: suspend () -> T): T = withContext(controlDispatcher) { block() }
