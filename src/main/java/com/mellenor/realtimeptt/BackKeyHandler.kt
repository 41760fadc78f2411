package com.mellenor.realtimeptt

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Holds the values captured by a lambda of PTTApp that receives a Boolean result
 * and forwards them to the lambda body.
 */
internal class BackKeyHandler(
    @JvmField val vm: PTTAppViewModel,
    @JvmField val state: AppUiState,
    @JvmField val context: Context,
    @JvmField val pendingGuardIssue: MutableState<RuntimeGuardIssueKind?>,
    @JvmField val screen: MutableState<AppScreen>,
    @JvmField val talkgroupsExpanded: MutableState<Boolean>,
    @JvmField val rotorExpanded: MutableState<Boolean>,
    @JvmField val h58MenuOpen: MutableState<Boolean>,
    @JvmField val updatePromptDismissed: MutableState<Boolean>,
    @JvmField val cameraPermissionGranted: MutableState<Boolean>,
    @JvmField val lastHardwareEvent: MutableState<PTTHardwareIntentEvent?>,
    @JvmField val receiveBlockedToast: MutableState<ReceiveBlockedToastInfo?>
) : Function1<Boolean, Boolean> {
    /**
     * The Boolean argument is passed last, as checkOnly, and the body's Boolean result is returned
     * unchanged.
     */
    override fun invoke(checkOnly: Boolean): Boolean {
        return handleBackKey(vm, state, context, pendingGuardIssue, screen, talkgroupsExpanded, rotorExpanded, h58MenuOpen, updatePromptDismissed, cameraPermissionGranted, lastHardwareEvent, receiveBlockedToast, checkOnly)
    }
}
