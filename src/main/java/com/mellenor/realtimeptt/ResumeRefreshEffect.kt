/*
 * Packs a lifecycle owner, preferences, view model, context and two mutable flags into a function
 * object, so a Compose DisposableEffect can call it with its scope and get back the result built
 * by resumeRefreshEffect.
 */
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
class ResumeRefreshEffect(
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val preferences: SharedPreferences,
    @JvmField val vm: PTTAppViewModel,
    @JvmField val context: Context,
    @JvmField val cameraPermissionGranted: MutableState<Boolean>,
    @JvmField val updatePromptDismissed: MutableState<Boolean>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Compose calls this with the effect's scope and runs the returned result's dispose step when
     * the effect leaves.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // The MutableState objects are passed themselves, so any writes made through them reach
        // the caller's state.
        return resumeRefreshEffect(lifecycleOwner, preferences, vm, context, cameraPermissionGranted, updatePromptDismissed, disposableEffectScope)
    }
}
