package com.mellenor.realtimeptt

/**
 * Runs block in the caller's coroutine, unchanged, and returns its result.
 */
internal suspend fun <T> onControl(block: suspend () -> T): T = block()
