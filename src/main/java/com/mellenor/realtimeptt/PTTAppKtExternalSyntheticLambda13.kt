package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

/**
 * Holds 42 arguments fixed at construction. Runs of one type are long (f$15 to f$28 are all
 * Function1), so a reorder compiles yet wires the wrong callback.
 */
class PTTAppKtExternalSyntheticLambda13(val `f$0`: AuthSessionState, val `f$1`: SettingsSnapshot, val `f$2`: NativeMediaDiagnosticsState, val `f$3`: AppUpdateUiState, val `f$4`: Boolean, val `f$5`: PTTHardwareIntentEvent, val `f$6`: Boolean, val `f$7`: Boolean, val `f$8`: BackgroundProtectionSnapshot, val `f$9`: Boolean, val `f$10`: Boolean, val `f$11`: Boolean, val `f$12`: Boolean, val `f$13`: Function0<*>, val `f$14`: Function0<*>, val `f$15`: Function1<*, *>, val `f$16`: Function1<*, *>, val `f$17`: Function1<*, *>, val `f$18`: Function1<*, *>, val `f$19`: Function1<*, *>, val `f$20`: Function1<*, *>, val `f$21`: Function1<*, *>, val `f$22`: Function1<*, *>, val `f$23`: Function1<*, *>, val `f$24`: Function1<*, *>, val `f$25`: Function1<*, *>, val `f$26`: Function1<*, *>, val `f$27`: Function1<*, *>, val `f$28`: Function1<*, *>, val `f$29`: Function0<*>, val `f$30`: Function0<*>, val `f$31`: Function0<*>, val `f$32`: Function0<*>, val `f$33`: Function0<*>, val `f$34`: Function0<*>, val `f$35`: Function1<*, *>, val `f$36`: Function0<*>, val `f$37`: Function0<*>, val `f$38`: Int, val `f$39`: Int, val `f$40`: Int, val `f$41`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Order must match pttAppLambda13 parameter for parameter. obj may be null, but a null or
        // non-Int obj2 makes the cast throw before the call.
        return pttAppLambda13(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, this.`f$34`, this.`f$35`, this.`f$36`, this.`f$37`, this.`f$38`, this.`f$39`, this.`f$40`, this.`f$41`, obj as Composer?, obj2 as Int)
    }
}
