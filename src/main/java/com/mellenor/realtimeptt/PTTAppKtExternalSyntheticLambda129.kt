package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer

/**
 * Fixes 15 arguments once, so every invoke reuses them.
 */
class PTTAppKtExternalSyntheticLambda129(val `f$0`: LoginFormState, val `f$1`: Boolean, val `f$2`: Boolean, val `f$3`: String, val `f$4`: Boolean, val `f$5`: Boolean, val `f$6`: Function1<*, *>, val `f$7`: Function1<*, *>, val `f$8`: Function1<*, *>, val `f$9`: Function0<*>, val `f$10`: Function0<*>, val `f$11`: Function0<*>, val `f$12`: Function0<*>, val `f$13`: Int, val `f$14`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Positions must match pttAppLambda129. obj2 must be a non-null Int, or the cast throws.
        return pttAppLambda129(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, obj as Composer?, obj2 as Int)
    }
}
