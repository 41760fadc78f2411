/*
 * Abstraction that returns the current AndroidRuntimeEnvironment on each call; implementations
 * decide how it is resolved.
 */
package com.mellenor.realtimeptt.core.network

interface BackendEnvironmentProvider {
    fun current(): AndroidRuntimeEnvironment
}
