package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda14(
    @JvmField val talkgroupId: VoiceCallUiState,
    @JvmField val label: String,
    @JvmField val been_restored: Boolean,
    @JvmField val open: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val callback: (Any?) -> Unit,
    @JvmField val remotePeerUserId: (Any?) -> Unit,
    @JvmField val value: (Any?) -> Unit,
    @JvmField val outputBuffer: (Any?) -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val format: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Order must match pttAppLambda14; callback, remotePeerUserId, value and outputBuffer are
        // all (Any?) -> Unit, so a swap among them compiles silently.
        pttAppLambda14(talkgroupId, label, been_restored, open, modifier, callback, remotePeerUserId, value, outputBuffer, firstChangedBit, format, composer, changed);
    }
}
