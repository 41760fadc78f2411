package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Holds 39 arguments. The TalkgroupSummary at f$2 and the Boolean at f$23 shift every index
 * relative to the 36-field variants, so positions cannot be copied across between them.
 */
class PTTAppKtExternalSyntheticLambda127(val `f$0`: AuthSessionState, val `f$1`: List<*>, val `f$2`: TalkgroupSummary, val `f$3`: String, val `f$4`: TerminalProductProfile, val `f$5`: Boolean, val `f$6`: PTTConnectionSnapshot, val `f$7`: Boolean, val `f$8`: Boolean, val `f$9`: Boolean, val `f$10`: ScreenPttInputMode, val `f$11`: String, val `f$12`: MicrophonePresentationState, val `f$13`: PTTAudioLevelSnapshot, val `f$14`: Int, val `f$15`: List<*>, val `f$16`: Boolean, val `f$17`: String, val `f$18`: AiModeUiState, val `f$19`: Boolean, val `f$20`: Boolean, val `f$21`: String, val `f$22`: Function0<*>, val `f$23`: Boolean, val `f$24`: Function1<*, *>, val `f$25`: Function1<*, *>, val `f$26`: Function2<*, *, *>, val `f$27`: Function1<*, *>, val `f$28`: Function1<*, *>, val `f$29`: Function0<*>, val `f$30`: Function0<*>, val `f$31`: Function0<*>, val `f$32`: Function0<*>, val `f$33`: Function1<*, *>, val `f$34`: Function0<*>, val `f$35`: Int, val `f$36`: Int, val `f$37`: Int, val `f$38`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Order must match pttAppLambda127. Boolean, Function0 and Function1 runs can be swapped
        // silently. A null obj passes, but obj2 must be a non-null Int or the cast throws.
        return pttAppLambda127(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, this.`f$34`, this.`f$35`, this.`f$36`, this.`f$37`, this.`f$38`, obj as Composer?, obj2 as Int)
    }
}
