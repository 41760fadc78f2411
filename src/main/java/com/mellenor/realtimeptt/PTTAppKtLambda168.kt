package com.mellenor.realtimeptt

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

/**
 * Holds the values captured by a DisposableEffect lambda of PTTApp and forwards
 * them to the effect body.
 */
class PTTAppKtLambda168(
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val bundle: SharedPreferences,
    @JvmField val metadata: PTTAppViewModel,
    @JvmField val instance: Context,
    @JvmField val state: MutableState<Any?>,
    @JvmField val clusterUrls: MutableState<Any?>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Compose disposes the returned result when the effect leaves the composition or restarts,
        // so any cleanup must live in that result.
        return pttAppLambda168(lifecycleOwner, bundle, metadata, instance, state, clusterUrls, disposableEffectScope);
    }
}
