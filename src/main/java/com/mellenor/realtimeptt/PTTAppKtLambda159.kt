package com.mellenor.realtimeptt

import android.content.Context

/**
 * Holds the values captured by a lambda of PTTApp that receives a Boolean result
 * and forwards them to the lambda body.
 */
class PTTAppKtLambda159(
    @JvmField val viewModel: PTTAppViewModel,
    @JvmField val state: AppUiState,
    @JvmField val context: Context,
    @JvmField val pendingBackgroundPermissionTarget: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val permission: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val formatter: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val results: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val videoResolutionPreset: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val scope: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val firstChangedBit: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val secondChangedBit: androidx.compose.runtime.MutableState<Any?>,
    @JvmField val thirdChangedBit: androidx.compose.runtime.MutableState<Any?>
) : Function1<Boolean, Boolean> {
    /**
     * The Boolean argument is passed last, as session, and the body's Boolean result is returned
     * unchanged.
     */
    override fun invoke(session: Boolean): Boolean {
        // Nine MutableState holders share one type, so only their position ties them to
        // pttAppLambda159's parameters; a misplaced holder compiles and reads or writes the wrong
        // state.
        return pttAppLambda159(viewModel, state, context, pendingBackgroundPermissionTarget, permission, formatter, results, videoResolutionPreset, scope, firstChangedBit, secondChangedBit, thirdChangedBit, session);
    }
}
