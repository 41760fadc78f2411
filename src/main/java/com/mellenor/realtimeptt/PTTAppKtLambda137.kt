package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.feature.messaging.TiandituLocationConfigSummary
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda137(
    @JvmField val state: DirectConversationUiState,
    @JvmField val label: String,
    @JvmField val terminalState: PTTTerminalState,
    @JvmField val snapshot: PTTConnectionSnapshot,
    @JvmField val summary: TiandituLocationConfigSummary,
    @JvmField val open: Boolean,
    @JvmField val secondOpen: Boolean,
    @JvmField val been_restored: Boolean,
    @JvmField val callback: () -> Unit,
    @JvmField val secondCallback: () -> Unit,
    @JvmField val thirdCallback: (Any?) -> Unit,
    @JvmField val fourthCallback: (Any?) -> Unit,
    @JvmField val fifthCallback: () -> Unit,
    @JvmField val sixthCallback: () -> Unit,
    @JvmField val seventhCallback: () -> Unit,
    @JvmField val eighthCallback: () -> Unit,
    @JvmField val ninthCallback: (Any?) -> Unit,
    @JvmField val tenthCallback: () -> Unit,
    @JvmField val eleventhCallback: () -> Unit,
    @JvmField val twelfthCallback: (Any?) -> Unit,
    @JvmField val thirteenthCallback: () -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val secondChangedBit: Int,
    @JvmField val thirdChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The captured fields are fixed when this object is built, so every invocation passes the same
     * values; only composer and changed differ between calls.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments go to pttAppLambda137 by position, so their order must match its parameters;
        // the callbacks come in runs of one type, and swapping two of them would still compile but
        // call the wrong handler.
        pttAppLambda137(state, label, terminalState, snapshot, summary, open, secondOpen, been_restored, callback, secondCallback, thirdCallback, fourthCallback, fifthCallback, sixthCallback, seventhCallback, eighthCallback, ninthCallback, tenthCallback, eleventhCallback, twelfthCallback, thirteenthCallback, firstChangedBit, secondChangedBit, thirdChangedBit, composer, changed);
    }
}
