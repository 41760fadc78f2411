package com.mellenor.realtimeptt

/**
 * Holds the values captured by a parameterless lambda of PTTApp and forwards
 * them to the lambda body.
 */
class PTTAppKtLambda17(
    @JvmField val selectedBaseTileSourceName: Int,
    @JvmField val callback: (Int) -> Unit,
    @JvmField val value: Int,
    @JvmField val state: Int,
    @JvmField val parallel: Int
) : Function0<Unit> {
    override fun invoke() {
        // The four Int values share a type, so their order must match pttAppLambda17.
        pttAppLambda17(selectedBaseTileSourceName, callback, value, state, parallel);
    }
}
