package com.mellenor.realtimeptt

/**
 * Callable as () -> Unit, and every invocation reaches the view model.
 */
internal class CloseLocationMap(
    private val receiver: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.closeLocationMap()
    }
}
