package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Fixes all 36 arguments when built, so every invoke passes the same values. Any changed input
 * needs a new instance.
 */
class PTTAppKtExternalSyntheticLambda118(val `f$0`: AuthSessionState, val `f$1`: List<*>, val `f$2`: String, val `f$3`: TerminalProductProfile, val `f$4`: Boolean, val `f$5`: PTTConnectionSnapshot, val `f$6`: Boolean, val `f$7`: Boolean, val `f$8`: Boolean, val `f$9`: ScreenPttInputMode, val `f$10`: String, val `f$11`: MicrophonePresentationState, val `f$12`: PTTAudioLevelSnapshot, val `f$13`: Int, val `f$14`: List<*>, val `f$15`: Boolean, val `f$16`: String, val `f$17`: AiModeUiState, val `f$18`: Boolean, val `f$19`: Boolean, val `f$20`: String, val `f$21`: Function0<*>, val `f$22`: Function1<*, *>, val `f$23`: Function2<*, *, *>, val `f$24`: Function1<*, *>, val `f$25`: Function1<*, *>, val `f$26`: Function1<*, *>, val `f$27`: Function0<*>, val `f$28`: Function0<*>, val `f$29`: Function0<*>, val `f$30`: Function0<*>, val `f$31`: Function0<*>, val `f$32`: Int, val `f$33`: Int, val `f$34`: Int, val `f$35`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Order must match pttAppLambda118 exactly. Same-typed neighbours such as f$6 to f$8 or
        // f$27 to f$31 can be swapped without a compile error. A null or non-Int obj2 makes the
        // cast throw; a null obj is accepted.
        return pttAppLambda118(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, this.`f$34`, this.`f$35`, obj as Composer?, obj2 as Int)
    }
}
