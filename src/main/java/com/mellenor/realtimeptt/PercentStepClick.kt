package com.mellenor.realtimeptt

/**
 * Holds the values captured by a parameterless lambda of PTTApp and forwards
 * them to the lambda body.
 */
class PercentStepClick(
    @JvmField val value: Int,
    @JvmField val onValueChange: (Int) -> Unit,
    @JvmField val step: Int,
    @JvmField val minValue: Int,
    @JvmField val maxValue: Int
) : Function0<Unit> {
    override fun invoke() {
        percentStepClick(value, onValueChange, step, minValue, maxValue)
    }
}
