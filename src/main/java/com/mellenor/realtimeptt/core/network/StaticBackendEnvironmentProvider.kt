/*
 * Returns one fixed environment, supplied at construction, on every current() call.
 */
package com.mellenor.realtimeptt.core.network

class StaticBackendEnvironmentProvider(
    private val environment: AndroidRuntimeEnvironment,
) : BackendEnvironmentProvider {
    override fun current(): AndroidRuntimeEnvironment = environment
}
